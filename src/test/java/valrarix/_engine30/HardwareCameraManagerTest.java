/*
 * Drives HardwareCameraManager against Robolectric's shadow camera: each test registers a camera,
 * makes requests and calls onUpdate so the manager acts on them. It then checks whether the camera
 * is enabled, what zoom reached the camera parameters, and how a captured JPEG is turned and
 * mirrored for the camera's facing and the display rotation.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HardwareCameraManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// a camera of this facing and orientation; its parameters offer zoom up to 2
	private static Camera.Parameters addCamera(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		// The test keeps this Parameters object and reads its zoom later, so those checks count on
		// the manager's changes reaching this same object.
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "2");
		parameters.setPreviewSize(640, 480);
		camera.release();
		return parameters;
	}

	@Test
	public void opensWhenAskedZoomsWithinItsRangeAndClosesWhenPausedOrDisabled() {
		Camera.Parameters parameters = addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		HardwareCameraManager manager = new HardwareCameraManager(app);
		manager.onUpdate();
		assertFalse(manager.isCameraEnabled());

		// a second press before it opens takes the request back
		manager.enableCameraOrTakePicture();
		manager.enableCameraOrTakePicture();
		manager.onUpdate();
		assertFalse(manager.isCameraEnabled());
		manager.enableCameraOrTakePicture();
		manager.onUpdate();
		// The third press followed by an update opens the camera, reporting the 640 preview width
		// set by addCamera.
		assertTrue(manager.isCameraEnabled());
		assertEquals(640, manager.getPreviewImageWidth());

		for (int i = 0; i < 3; ++i)
			manager.zoomIn();
		manager.onUpdate();
		assertEquals(2, parameters.getZoom());
		for (int i = 0; i < 3; ++i)
			manager.zoomOut();
		manager.onUpdate();
		assertEquals(0, parameters.getZoom());

		manager.onPause();
		assertFalse(manager.isCameraEnabled());
		manager.onResume();
		// Resuming reopens a camera that was enabled before the pause, without waiting for
		// onUpdate.
		assertTrue(manager.isCameraEnabled());
		manager.setEnabled(false);
		assertFalse(manager.isCameraEnabled());
		manager.enableCamera();
		manager.onUpdate();
		// Once disabled, a later request and update leave it closed.
		assertFalse(manager.isCameraEnabled());
	}

	@Test
	public void anIndexNoCameraHasOpensCameraZeroOnceAndKeepsIt() {
		Camera.Parameters parameters = addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		HardwareCameraManager manager = new HardwareCameraManager(app);
		// No camera has index 7; one zoom step reaching camera zero's parameters shows that camera
		// zero was opened instead.
		manager.setCameraIndex(7);
		manager.enableCamera();
		manager.onUpdate();
		manager.zoomIn();
		manager.onUpdate();
		assertEquals(1, parameters.getZoom());
	}

	@Test
	public void aCameraWhoseSetupFailsIsLetGo() {
		// camera 0 opens, but its information cannot be read
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		HardwareCameraManager manager = new HardwareCameraManager(app);
		manager.enableCamera();
		manager.onUpdate();
		assertFalse(manager.isCameraEnabled());

		// so switching cameras afterwards finds nothing to close
		manager.disableCamera();
		manager.setCameraIndex(1);
		// After disableCamera, changing the index and updating opens nothing.
		manager.onUpdate();
		assertFalse(manager.isCameraEnabled());
	}

	// 40 x 20, red on the left and green on the right, as the camera hands it over
	private static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Red covers x 0 to 20 and green the rest, so which side is red shows how a picture was
		// turned.
		new Canvas(bitmap).drawRect(0, 0, 20, 20, red);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		return jpeg.toByteArray();
	}

	private static Bitmap[] takePicture(HardwareCameraManager manager) {
		final Bitmap[] taken = new Bitmap[1];
		final int[] preview = new int[2];
		manager.setHardwareCameraListener(new HardwareCameraManager.HardwareCameraListener() {
			public void onPictureTaken(Bitmap bitmap, int previewWidth, int previewHeight) {
				taken[0] = bitmap;
				preview[0] = previewWidth;
				preview[1] = previewHeight;
			}
		});
		manager.enableCamera();
		manager.onUpdate();
		// The private PictureCallback is fetched by reflection and called directly with the JPEG
		// bytes, so no real capture is needed.
		Camera.PictureCallback callback = ReflectionHelpers.getField(manager, "pictureListener");
		callback.onPictureTaken(picture(), null);
		// A picture turned a quarter comes back 20 wide, and the preview size is then reported
		// swapped: 480 instead of 640.
		assertEquals(taken[0].getWidth() == 40 ? 640 : 480, preview[0]);
		return taken;
	}

	@Test
	public void aPictureIsTurnedAndMirroredForTheFacingAndTheDisplay() {
		// front camera, portrait, display upright: turned a quarter and mirrored, red at the bottom
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		HardwareCameraManager front = new HardwareCameraManager(app);
		front.setIsLandscape(false);
		Bitmap picture = takePicture(front)[0];
		assertEquals(20, picture.getWidth());
		assertEquals(40, picture.getHeight());
		// After the quarter turn the picture is 20 by 40, so (10, 35) near the bottom must be red
		// and (10, 5) near the top green.
		assertTrue(Color.red(picture.getPixel(10, 35)) > 200 && Color.green(picture.getPixel(10, 5)) > 200);

		// the picture's done: the next update closes the camera
		front.onUpdate();
		assertFalse(front.isCameraEnabled());

		// back camera, landscape, display upside down: turned half round, red on the right
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		picture = takePicture(new HardwareCameraManager(app))[0];
		assertEquals(40, picture.getWidth());
		// Red at x 35 and green at x 5 means the left and right halves have swapped.
		assertTrue(Color.red(picture.getPixel(35, 10)) > 200 && Color.green(picture.getPixel(5, 10)) > 200);
	}
}
