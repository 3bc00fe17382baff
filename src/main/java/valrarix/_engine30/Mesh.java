package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Indexed triangles with one or more frames of positions and normals, drawn from client-side
 * vertex arrays, so nothing has to be rebuilt after the GL context is lost.
 */
public class Mesh {

	/**
	 * A mesh as loaded. Positions and normals hold framesCount blocks of one block per frame;
	 * the other attributes have one block. Normals, tangents and binormals are signed bytes
	 * (127 = 1.0), colours RGBA bytes. Any attribute but positions and indices may be null.
	 */
	public static class Data {
		public String name;
		public final float[] positions;
		public final byte[] normals;
		public byte[] tangents;
		public final byte[] binormals;
		public final byte[] colors;
		public final float[] uvs;
		public final float[] uvs2;
		public final short[] indices;
		public final int framesCount;

		public Data(float[] positions, byte[] normals, byte[] tangents, byte[] binormals, byte[] colors,
				float[] uvs, float[] uvs2, short[] indices, int framesCount) {
			this.positions = positions;
			this.normals = normals;
			this.tangents = tangents;
			this.binormals = binormals;
			this.colors = colors;
			this.uvs = uvs;
			this.uvs2 = uvs2;
			this.indices = indices;
			this.framesCount = framesCount;
		}
	}

	// One vertex attribute: its location, components and GL type, its data and the buffers
	// drawn from (one per frame), with their stride
	protected static class Attribute {
		final int location, size, type;
		final float[] floats;
		final byte[] bytes;
		Buffer[] buffers;
		int stride = 0;

		Attribute(int location, int size, int type, float[] floats, byte[] bytes) {
			this.location = location;
			this.size = size;
			this.type = type;
			this.floats = floats;
			this.bytes = bytes;
		}

		int frames(int vertexCount) {
			return (floats != null ? floats.length : bytes.length) / (vertexCount * size);
		}
	}

	protected String name;
	protected int framesCount = 0;
	protected int vertexCount = 0;
	protected int indexCount = 0;
	protected ShortBuffer indexBuffer = null;
	protected final ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	/**
	 * Reads the engine's mesh file, big-endian: int framesCount, int vertexCount, int indexCount;
	 * then per frame vertexCount * 3 float positions and vertexCount * 3 byte normals; then
	 * vertexCount * 2 float uvs; then indexCount short indices.
	 */
	public static Data load(String name, InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(is));
		int framesCount = in.readInt();
		int vertexCount = in.readInt();
		int indexCount = in.readInt();

		float[] positions = new float[framesCount * vertexCount * 3];
		byte[] normals = new byte[framesCount * vertexCount * 3];
		for (int frame = 0; frame < framesCount; ++frame) {
			for (int i = 0; i < vertexCount * 3; ++i)
				positions[frame * vertexCount * 3 + i] = in.readFloat();
			in.readFully(normals, frame * vertexCount * 3, vertexCount * 3);
		}
		float[] uvs = new float[vertexCount * 2];
		for (int i = 0; i < uvs.length; ++i)
			uvs[i] = in.readFloat();
		short[] indices = new short[indexCount];
		for (int i = 0; i < indexCount; ++i)
			indices[i] = in.readShort();

		Data data = new Data(positions, normals, null, null, null, uvs, null, indices, framesCount);
		data.name = name;
		return data;
	}

	public void createFromData(Data data, boolean generateTangents) {
		name = data.name;
		framesCount = data.framesCount;
		vertexCount = data.positions.length / (3 * framesCount);
		indexCount = data.indices.length;
		if (generateTangents && data.tangents == null && data.uvs != null)
			data.tangents = computeTangents(data);

		indexBuffer = newBuffer(indexCount * 2).asShortBuffer().put(data.indices);
		indexBuffer.position(0);

		attributes.clear();
		addAttribute(ShaderProgram.ATTRIB_POSITION, 3, GLES20.GL_FLOAT, data.positions, null);
		addAttribute(ShaderProgram.ATTRIB_NORMAL, 3, GLES20.GL_BYTE, null, data.normals);
		addAttribute(ShaderProgram.ATTRIB_TANGENT, 3, GLES20.GL_BYTE, null, data.tangents);
		addAttribute(ShaderProgram.ATTRIB_BINORMAL, 3, GLES20.GL_BYTE, null, data.binormals);
		addAttribute(ShaderProgram.ATTRIB_COLOR, 4, GLES20.GL_UNSIGNED_BYTE, null, data.colors);
		addAttribute(ShaderProgram.ATTRIB_UV, 2, GLES20.GL_FLOAT, data.uvs, null);
		addAttribute(ShaderProgram.ATTRIB_UV2, 2, GLES20.GL_FLOAT, data.uvs2, null);
		createBuffers();
	}

	private void addAttribute(int location, int size, int type, float[] floats, byte[] bytes) {
		if (floats != null || bytes != null)
			attributes.add(new Attribute(location, size, type, floats, bytes));
	}

	// One buffer per attribute and frame
	protected void createBuffers() {
		for (Attribute a : attributes) {
			int frames = a.frames(vertexCount);
			int count = vertexCount * a.size;
			a.buffers = new Buffer[frames];
			for (int frame = 0; frame < frames; ++frame) {
				if (a.floats != null)
					a.buffers[frame] = newBuffer(count * 4).asFloatBuffer().put(a.floats, frame * count, count).position(0);
				else
					a.buffers[frame] = newBuffer(count).put(a.bytes, frame * count, count).position(0);
			}
		}
	}

	protected static ByteBuffer newBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public void unload() {
		attributes.clear();
		indexBuffer = null;
		indexCount = 0;
		vertexCount = 0;
	}

	/**
	 * Points the program's attributes at a frame. A blendFrame of 0 or more also feeds that
	 * frame's positions to a_positionBlend, weighted by blend; -1 means none.
	 */
	public void renderFrame_setup(ShaderProgram program, int frame, int blendFrame, float blend) {
		GL20 gl = GL20.gl;
		for (Attribute a : attributes) {
			gl.glEnableVertexAttribArray(a.location);
			gl.glVertexAttribPointer(a.location, a.size, a.type, a.type != GLES20.GL_FLOAT, a.stride,
					a.buffers[frame % a.buffers.length]);
		}
		if (blendFrame >= 0 && !attributes.isEmpty()) {
			Attribute positions = attributes.get(0);
			gl.glEnableVertexAttribArray(ShaderProgram.ATTRIB_POSITION_BLEND);
			gl.glVertexAttribPointer(ShaderProgram.ATTRIB_POSITION_BLEND, 3, GLES20.GL_FLOAT, false,
					positions.stride, positions.buffers[blendFrame % positions.buffers.length]);
			program.setUniform(ShaderProgram.UNIFORM_BLEND, blend);
		}
	}

	public void renderFrame_render() {
		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
	}

	public void renderFrame_clear() {
		for (Attribute a : attributes)
			GL20.gl.glDisableVertexAttribArray(a.location);
		GL20.gl.glDisableVertexAttribArray(ShaderProgram.ATTRIB_POSITION_BLEND);
	}

	// Per-vertex tangents of the first frame, along the direction in which u grows
	private static byte[] computeTangents(Data data) {
		int vertexCount = data.positions.length / (3 * data.framesCount);
		float[] sums = new float[vertexCount * 3];
		float[] p = data.positions, uv = data.uvs;
		for (int t = 0; t + 2 < data.indices.length; t += 3) {
			int i0 = data.indices[t], i1 = data.indices[t + 1], i2 = data.indices[t + 2];
			float du1 = uv[i1 * 2] - uv[i0 * 2], dv1 = uv[i1 * 2 + 1] - uv[i0 * 2 + 1];
			float du2 = uv[i2 * 2] - uv[i0 * 2], dv2 = uv[i2 * 2 + 1] - uv[i0 * 2 + 1];
			float det = du1 * dv2 - du2 * dv1;
			if (det == 0)
				continue;
			for (int c = 0; c < 3; ++c) {
				float e1 = p[i1 * 3 + c] - p[i0 * 3 + c], e2 = p[i2 * 3 + c] - p[i0 * 3 + c];
				float tangent = (e1 * dv2 - e2 * dv1) / det;
				sums[i0 * 3 + c] += tangent;
				sums[i1 * 3 + c] += tangent;
				sums[i2 * 3 + c] += tangent;
			}
		}
		byte[] tangents = new byte[vertexCount * 3];
		Vector3 v = new Vector3();
		for (int i = 0; i < vertexCount; ++i) {
			v.set(sums[i * 3], sums[i * 3 + 1], sums[i * 3 + 2]);
			v.normalize();
			tangents[i * 3] = (byte) (v.x * 127);
			tangents[i * 3 + 1] = (byte) (v.y * 127);
			tangents[i * 3 + 2] = (byte) (v.z * 127);
		}
		return tangents;
	}
}
