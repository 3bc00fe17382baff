/*
 * Passes the engine's GL calls through to GLES20 behind one shared instance, gl, with two pieces
 * of static cached state. One is the largest texture side, which enumerate() reads from the bound
 * context. The other is the program last passed to glUseProgram, which lets a repeated bind of the
 * same program skip the GL call. That cache describes one context only. Without resetState after a
 * new context, binding a program whose id matches the cached one would be skipped, and the new
 * context would have no program in use. Like GLES20 itself, every call needs a context current on
 * the calling thread.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * The engine's GL: its methods wrap GLES20, and it remembers the program in use so repeated
 * binds are skipped.
 */
public class GL20 {

	public static final GL20 gl = new GL20();

	private static final int TEXTURE_DIMENSION_DEFAULT = 2048;

	/**
	 * This is 0 until enumerate() runs, and getTextureDimensionMax substitutes the default until
	 * then.
	 */
	private static int textureDimensionMax = 0;
	/**
	 * glCreateProgram never returns -1 as a program id. Starting here means the first glUseProgram
	 * after a reset always reaches GL, even glUseProgram(0).
	 */
	private static int currentProgram = -1;

	/**
	 * Forgets the cached GL state; called after a new context or surface is bound.
	 */
	public static void resetState() {
		currentProgram = -1;
	}

	public static void checkGLError() {
		// glGetError returns one recorded error flag and clears it. When several errors are
		// pending, the others are left for later calls.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
			SysLog.writeD(String.format("GL error 0x%x", error));
	}

	/**
	 * The largest texture side read by enumerate(), or a size every GL ES 2.0 device supports
	 * before that.
	 */
	public static int getTextureDimensionMax() {
		// For example, this returns 2048 before enumerate() runs, and 4096 after it reads 4096. If
		// the limit read is 0, the default is used again.
		return textureDimensionMax > 0 ? textureDimensionMax : TEXTURE_DIMENSION_DEFAULT;
	}

	// Reads the bound context's limits
	public void enumerate() {
		int[] value = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
		// The field is static, so the limit from the most recently bound context serves every
		// caller, including LargeImage's tiling.
		textureDimensionMax = value[0];
		SysLog.writeD("GL_MAX_TEXTURE_SIZE " + value[0] + ", " + GLES20.glGetString(GLES20.GL_RENDERER));
	}

	public void glClearColor(float r, float g, float b, float a) {
		GLES20.glClearColor(r, g, b, a);
	}

	public void glFinish() {
		GLES20.glFinish();
	}

	public void glViewport(int x, int y, int width, int height) {
		GLES20.glViewport(x, y, width, height);
	}

	// textures

	public void glGenTextures(int n, IntBuffer textures) {
		GLES20.glGenTextures(n, textures);
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
	}

	public void glDeleteTextures(int n, IntBuffer textures) {
		GLES20.glDeleteTextures(n, textures);
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		GLES20.glDeleteTextures(n, textures, offset);
	}

	public void glBindTexture(int target, int texture) {
		GLES20.glBindTexture(target, texture);
	}

	public void glActiveTexture(int texture) {
		GLES20.glActiveTexture(texture);
	}

	public void glTexParameterf(int target, int name, float value) {
		GLES20.glTexParameterf(target, name, value);
	}

	public void glGenerateMipmap(int target) {
		GLES20.glGenerateMipmap(target);
	}

	// shaders

	public int glCreateShader(int type) {
		return GLES20.glCreateShader(type);
	}

	public void glShaderSource(int shader, String source) {
		GLES20.glShaderSource(shader, source);
	}

	public void glCompileShader(int shader) {
		GLES20.glCompileShader(shader);
	}

	public void glGetShaderiv(int shader, int name, int[] params, int offset) {
		GLES20.glGetShaderiv(shader, name, params, offset);
	}

	public String glGetShaderInfoLog(int shader) {
		return GLES20.glGetShaderInfoLog(shader);
	}

	public void glDeleteShader(int shader) {
		GLES20.glDeleteShader(shader);
	}

	public int glCreateProgram() {
		return GLES20.glCreateProgram();
	}

	public void glAttachShader(int program, int shader) {
		GLES20.glAttachShader(program, shader);
	}

	public void glBindAttribLocation(int program, int index, String name) {
		GLES20.glBindAttribLocation(program, index, name);
	}

	public void glLinkProgram(int program) {
		GLES20.glLinkProgram(program);
	}

	public void glGetProgramiv(int program, int name, int[] params, int offset) {
		GLES20.glGetProgramiv(program, name, params, offset);
	}

	public String glGetProgramInfoLog(int program) {
		return GLES20.glGetProgramInfoLog(program);
	}

	public void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
	}

	public void glUseProgram(int program) {
		// The skip only holds if every program bind goes through this method. A
		// GLES20.glUseProgram call made elsewhere leaves currentProgram naming a program that is
		// no longer in use, so a later bind of it would be skipped.
		if (program != currentProgram) {
			GLES20.glUseProgram(program);
			currentProgram = program;
		}
	}

	public int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	public void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
	}

	public void glUniform1f(int location, float x) {
		GLES20.glUniform1f(location, x);
	}

	public void glUniform3f(int location, float x, float y, float z) {
		GLES20.glUniform3f(location, x, y, z);
	}

	public void glUniform4f(int location, float x, float y, float z, float w) {
		GLES20.glUniform4f(location, x, y, z, w);
	}

	public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
	}

	// drawing

	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	public void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}

	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, data);
	}

	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		GLES20.glDrawElements(mode, count, type, indices);
	}
}
