package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A perspective camera: its view and projection matrices follow the lens, aspect ratio, position
 * and look target set on it.
 */
public class Camera {

	/**
	 * Tells the cameras of one renderer apart.
	 */
	public final int id;

	final float[] view = new float[16];
	final float[] projection = new float[16];

	private float aspectRatio = 1.0f;
	private float fovVertical = 45.0f;
	private float near = 1.0f;
	private float far = 100.0f;
	private final Vector3 direction = new Vector3(0, 1, 0);

	public Camera(int id) {
		this.id = id;
		Matrix.setLookAtM(view, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1);
		updateProjection();
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		updateProjection();
	}

	public void setLensPerspective(float fovVerticalDegrees, float near, float far) {
		this.fovVertical = fovVerticalDegrees;
		this.near = near;
		this.far = far;
		updateProjection();
	}

	public void setPositionAndLook(float px, float py, float pz, float lx, float ly, float lz,
			float ux, float uy, float uz) {
		Matrix.setLookAtM(view, 0, px, py, pz, lx, ly, lz, ux, uy, uz);
		direction.set(lx - px, ly - py, lz - pz);
		direction.normalize();
	}

	// The unit vector from the position to the look target
	public Vector3 getDirection() {
		return direction;
	}

	/**
	 * The horizontal field of view, in degrees, that a vertical one gives at an aspect ratio
	 * (width / height).
	 */
	public static double fovVerticalToHorizontal(double vertical, double aspectRatio) {
		return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(vertical) * 0.5) * aspectRatio));
	}

	/**
	 * The vertical field of view that shows a "circular" one across the screen's shorter side,
	 * so portrait and landscape show the same amount.
	 */
	public static double fovCircularToVertical(double circular, double aspectRatio) {
		if (aspectRatio >= 1.0)
			return circular;

		return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(circular) * 0.5) / aspectRatio));
	}

	private void updateProjection() {
		Matrix.perspectiveM(projection, 0, fovVertical, aspectRatio, near, far);
	}
}
