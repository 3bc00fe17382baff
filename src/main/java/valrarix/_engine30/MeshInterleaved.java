/*
 * Packs every attribute's first-frame values into one direct buffer, vertex by vertex, and gives
 * each Attribute a view starting at its own offset with the shared stride, which
 * Mesh.renderFrame_setup passes to glVertexAttribPointer.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A single-frame mesh whose attributes share one interleaved buffer, each vertex's values side
 * by side and byte attributes padded to four bytes.
 */
public class MeshInterleaved extends Mesh {

	@Override
	protected void createBuffers() {
		int stride = 0;
		int[] offsets = new int[attributes.size()];
		for (int i = 0; i < offsets.length; ++i) {
			Attribute a = attributes.get(i);
			offsets[i] = stride;
			// Floats take four bytes each, and byte attributes round up to a multiple of four, so
			// position, normal and uv give offsets 0, 12 and 16 and a stride of 24.
			stride += (a.type == GLES20.GL_FLOAT) ? a.size * 4 : (a.size + 3) / 4 * 4;
		}

		ByteBuffer interleaved = newBuffer(stride * vertexCount);
		for (int v = 0; v < vertexCount; ++v) {
			for (int i = 0; i < offsets.length; ++i) {
				Attribute a = attributes.get(i);
				interleaved.position(v * stride + offsets[i]);
				for (int c = 0; c < a.size; ++c) {
					if (a.floats != null)
						interleaved.putFloat(a.floats[v * a.size + c]);
					else
						interleaved.put(a.bytes[v * a.size + c]);
				}
			}
		}

		for (int i = 0; i < offsets.length; ++i) {
			Attribute a = attributes.get(i);
			a.stride = stride;
			// duplicate shares the bytes but keeps its own position, so each attribute's reads
			// begin at its offset.
			a.buffers = new ByteBuffer[] { (ByteBuffer) interleaved.duplicate().position(offsets[i]) };
		}
	}
}
