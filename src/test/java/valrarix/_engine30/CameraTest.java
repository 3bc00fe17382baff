/*
 * Checks Camera's field-of-view conversions against the tangent formula, and that its view and
 * projection matrices map points to the expected clip positions.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void convertsFieldsOfView() {
		assertEquals(90, Camera.fovVerticalToHorizontal(90, 1), 1e-9);
		// A 60-degree vertical field at aspect 2: tan 30 is 0.577, doubled 1.155, whose arctangent
		// doubled is about 98.2 degrees horizontal.
		assertEquals(Math.toDegrees(2 * Math.atan(2 * Math.tan(Math.toRadians(30)))), Camera.fovVerticalToHorizontal(60, 2), 1e-9);

		// landscape: the shorter side is the height; portrait: the width shows the circular field
		assertEquals(70, Camera.fovCircularToVertical(70, 1.5), 0);
		double vertical = Camera.fovCircularToVertical(70, 0.5);
		assertTrue(vertical > 70);
		// Converting the portrait result back gives 70 horizontally, so at aspect 0.5 the circular
		// field spans the width.
		assertEquals(70, Camera.fovVerticalToHorizontal(vertical, 0.5), 1e-9);
	}

	@Test
	public void projectsItsLookTargetToTheCentreAndEdgesOfTheFieldOfView() {
		Camera camera = new Camera(1);
		camera.setAspectRatio(2);
		camera.setLensPerspective(60, 1, 20);
		camera.setPositionAndLook(1, 1, 1, 1, 4, 5, 0, 0, 1);
		assertEquals(0.6f, camera.getDirection().y, 1e-6);
		// The look direction from (1, 1, 1) to (1, 4, 5) is (0, 3, 4), of length 5, hence 0.6 and
		// 0.8.
		assertEquals(0.8f, camera.getDirection().z, 1e-6);

		float[] transform = new float[16];
		Matrix.multiplyMM(transform, 0, camera.projection, 0, camera.view, 0);
		float[] clip = new float[4];
		Matrix.multiplyMV(clip, 0, transform, 0, new float[] { 1, 4, 5, 1 }, 0);
		assertEquals(0, clip[0] / clip[3], 1e-5);
		// Dividing by w gives normalised device coordinates, and the look target lands at their
		// centre.
		assertEquals(0, clip[1] / clip[3], 1e-5);

		// straight ahead at 10, up by tan(30) * 10 lands on the top edge
		camera.setPositionAndLook(0, 0, 0, 0, 1, 0, 0, 0, 1);
		Matrix.multiplyMM(transform, 0, camera.projection, 0, camera.view, 0);
		Matrix.multiplyMV(clip, 0, transform, 0, new float[] { 0, 10, (float) (10 * Math.tan(Math.toRadians(30))), 1 }, 0);
		assertEquals(1, clip[1] / clip[3], 1e-5);
	}
}
