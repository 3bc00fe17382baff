package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 matrix stored column-major, as GL and SurfaceTexture.getTransformMatrix use it.
 */
public class Matrix4 {

	public final float[] _m = new float[16];

	private static final float[] scratch = new float[16];

	public void setIdentity() {
		Matrix.setIdentityM(_m, 0);
	}

	// this = this * translation
	public void translate(float x, float y, float z) {
		Matrix.translateM(_m, 0, x, y, z);
	}

	// this = this * scale
	public void scale(float x, float y, float z) {
		Matrix.scaleM(_m, 0, x, y, z);
	}

	public void set(Matrix4 m) {
		System.arraycopy(m._m, 0, _m, 0, 16);
	}

	/**
	 * dest = a * b; dest may be a or b.
	 */
	public static void matrixMultiply(Matrix4 dest, Matrix4 a, Matrix4 b) {
		synchronized (scratch) {
			Matrix.multiplyMM(scratch, 0, a._m, 0, b._m, 0);
			System.arraycopy(scratch, 0, dest._m, 0, 16);
		}
	}
}
