package valrarix._engine30;

import android.opengl.GLES20;

/**
 * A linked GL program. Uniforms are set by the engine's ids, which the table below names in the
 * shaders; a shader without one of them ignores it.
 */
public class ShaderProgram {

	/**
	 * Attribute locations bound before linking; meshes feed these.
	 */
	public static final int ATTRIB_POSITION = 0, ATTRIB_NORMAL = 1, ATTRIB_TANGENT = 2,
			ATTRIB_BINORMAL = 3, ATTRIB_COLOR = 4, ATTRIB_UV = 5, ATTRIB_UV2 = 6, ATTRIB_POSITION_BLEND = 7;
	private static final String[] ATTRIB_NAMES = { "a_position", "a_normal", "a_tangent",
			"a_binormal", "a_color", "a_uv", "a_uv2", "a_positionBlend" };

	/**
	 * The model-view-projection matrix, and the weight of a mesh's blend frame.
	 */
	public static final int UNIFORM_TRANSFORM = 1, UNIFORM_BLEND = 2;

	private static final String[] UNIFORM_NAMES = new String[55];
	static {
		UNIFORM_NAMES[UNIFORM_TRANSFORM] = "u_transform";
		UNIFORM_NAMES[UNIFORM_BLEND] = "u_blend";
		UNIFORM_NAMES[15] = "u_texture";
		UNIFORM_NAMES[32] = "u_offset";
		UNIFORM_NAMES[33] = "u_texOffset";
		UNIFORM_NAMES[34] = "u_scale";
		UNIFORM_NAMES[35] = "u_angle";
		UNIFORM_NAMES[42] = "u_color";
		UNIFORM_NAMES[53] = "u_texMatrix";
		UNIFORM_NAMES[54] = "u_cameraTexture";
	}

	final int program;
	private final int[] locations = new int[UNIFORM_NAMES.length];

	ShaderProgram(String vertexSource, String fragmentSource) {
		GL20 gl = GL20.gl;
		program = gl.glCreateProgram();
		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		gl.glAttachShader(program, vertexShader);
		gl.glAttachShader(program, fragmentShader);
		for (int i = 0; i < ATTRIB_NAMES.length; ++i)
			gl.glBindAttribLocation(program, i, ATTRIB_NAMES[i]);
		gl.glLinkProgram(program);

		int[] status = new int[1];
		gl.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
			SysLog.writeD("ShaderProgram: link failed " + gl.glGetProgramInfoLog(program));

		// the program keeps the shaders it needs
		gl.glDeleteShader(vertexShader);
		gl.glDeleteShader(fragmentShader);

		for (int id = 0; id < UNIFORM_NAMES.length; ++id)
			locations[id] = (UNIFORM_NAMES[id] == null) ? -1 : gl.glGetUniformLocation(program, UNIFORM_NAMES[id]);
	}

	private static int compile(int type, String source) {
		GL20 gl = GL20.gl;
		int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, source);
		gl.glCompileShader(shader);

		int[] status = new int[1];
		gl.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			SysLog.writeD("ShaderProgram: compile failed " + gl.glGetShaderInfoLog(shader));

		return shader;
	}

	void use() {
		GL20.gl.glUseProgram(program);
	}

	void delete() {
		GL20.gl.glDeleteProgram(program);
	}

	public void setUniform(int id, Vector3 v) {
		if (locations[id] != -1)
			GL20.gl.glUniform3f(locations[id], v.x, v.y, v.z);
	}

	public void setUniform(int id, Vector4 v) {
		if (locations[id] != -1)
			GL20.gl.glUniform4f(locations[id], v.x, v.y, v.z, v.a);
	}

	public void setUniform(int id, float f) {
		if (locations[id] != -1)
			GL20.gl.glUniform1f(locations[id], f);
	}

	public void setUniform(int id, Matrix4 m) {
		if (locations[id] != -1)
			GL20.gl.glUniformMatrix4fv(locations[id], 1, false, m._m, 0);
	}

	// Points a sampler at a texture unit and makes that unit active
	public void setSample(int id, int unit) {
		GL20.gl.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		if (locations[id] != -1)
			GL20.gl.glUniform1i(locations[id], unit);
	}
}
