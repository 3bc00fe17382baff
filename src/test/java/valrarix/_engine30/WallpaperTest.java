/*
 * Runs the app's wallpaper service and daydream under Robolectric and checks that they draw the
 * bundled panorama, turn with drags, stop when hidden, and release their thread and textures. A
 * service built on RecordingRenderer checks which offsets, touches and accelerometer readings an
 * engine forwards, and when it listens to the sensor. Rendering runs on each service's renderer
 * thread, so results are awaited rather than read at once.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valrarix._engine30.RecordingRenderer.await;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import valrarix.photospherewp_free.DreamService;
import valrarix.photospherewp_free.WallpaperService;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private final SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();

	/**
	 * Compares only the x and y of the camera's direction, within 0.05, and returns false until a
	 * frame has created the camera.
	 */
	private static boolean looksAlong(BaseRenderer renderer, float x, float y) {
		Camera camera = renderer.rm.getCamera();
		return camera != null && Math.abs(camera.getDirection().x - x) < 0.05f && Math.abs(camera.getDirection().y - y) < 0.05f;
	}

	// the sphere read from its file, with the bundled panorama
	private static void assertDrawsThePanorama(final BaseRenderer renderer) throws Exception {
		await(() -> renderer.rm.getCamera() != null);
		// 3072 indices marks the sphere read from its raw file rather than the fallback mesh.
		assertEquals(32 * 16 * 6, renderer.rm.meshManager.getMeshByName("sphere").indexCount);
		// A positive id means the texture named beach was loaded.
		assertTrue(renderer.rm.texManager.textures.get("beach") > 0);
	}

	@Test
	public void theWallpaperDrawsThePanoramaTurningWithDragsAndStopsWhenHidden() throws Exception {
		ServiceController<WallpaperService> controller = Robolectric.buildService(WallpaperService.class).create();
		WallpaperService service = controller.get();
		BaseWallpaperService<?>.BaseWallpaperEngine engine = (BaseWallpaperService<?>.BaseWallpaperEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The engine is created, given a 1080 by 1920 surface, and shown before the renderer is
		// checked.
		engine.onSurfaceChanged(holder, 0, 1080, 1920);
		engine.onVisibilityChanged(true);

		final BaseRenderer renderer = service.renderer;
		assertDrawsThePanorama(renderer);
		// a full panorama starts at offset 0, the back of the sphere
		assertTrue(looksAlong(renderer, 0, -1));

		// dragging a quarter of the width to the left turns a quarter to the right
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800, 500, 0));
		// The finger moves 270 px of the 1080 px width, a quarter, and the view turns from (0, -1)
		// to (-1, 0).
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 530, 500, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 530, 500, 0));
		await(() -> looksAlong(renderer, -1, 0));

		engine.onVisibilityChanged(false);
		// Hiding the wallpaper parks the render thread. Only after the service is destroyed has
		// the thread ended and every texture been released.
		await(() -> service.rendererThread.getState() == Thread.State.WAITING);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		controller.destroy();
		assertFalse(service.rendererThread.isAlive());
		assertTrue(renderer.rm.texManager.textures.isEmpty());
	}

	@Test
	public void theDaydreamDrawsThePanoramaWhileDreaming() throws Exception {
		DreamService dream = Robolectric.buildService(DreamService.class).create().get();
		// as the system attaches a dream to its window
		Window window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
				ReflectionHelpers.ClassParameter.from(Context.class, dream));
		window.setWindowManager((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE), null, "dream");
		window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
		ReflectionHelpers.setField(dream, "mWindow", window);
		dream.onAttachedToWindow();
		dream.surfaceCreated(holder);
		dream.surfaceChanged(holder, 0, 1920, 1080);
		dream.onDreamingStarted();

		assertDrawsThePanorama(dream.renderer);
		// The dream's surface is landscape, 1920 wide.
		assertEquals(1920, dream.renderer.surfaceWidth());

		dream.onDreamingStopped();
		await(() -> dream.rendererThread.getState() == Thread.State.WAITING);
		dream.surfaceDestroyed(holder);
		dream.onDetachedFromWindow();
		// Detaching from the window ends the render thread.
		assertFalse(dream.rendererThread.isAlive());
	}

	/**
	 * Connects the base wallpaper service to a RecordingRenderer so that an engine's forwarded
	 * calls can be read back.
	 */
	public static class RecordingService extends BaseWallpaperService<RecordingRenderer> {
		@Override
		protected RecordingRenderer createRenderer() {
			return new RecordingRenderer();
		}

		@Override
		public Engine onCreateEngine() {
			return new BaseWallpaperEngine();
		}
	}

	@Test
	public void anEngineForwardsOffsetsTouchesAndTheAccelerometerWhileVisible() throws Exception {
		RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		BaseWallpaperService<?>.BaseWallpaperEngine engine = (BaseWallpaperService<?>.BaseWallpaperEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.setAccelerometerEventsEnabled(true);
		// Enabling the accelerometer alone registers no listener; the listener is registered only
		// while the engine is visible.
		assertFalse(shadowSensors.hasListener(engine));
		engine.onVisibilityChanged(true);
		assertTrue(shadowSensors.hasListener(engine));

		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 10 }).build());
		// The first offset gives no delta, but the second, 0.5 further on, does. ACTION_DOWN
		// arrives as type 0. The reading of 10 along z splits into gravity 2.0 and impulse 8.0,
		// which add back up to 10.
		assertEquals(Arrays.asList("offsets 0.25", "offsets 0.75", "delta 0.5", "touch 0",
				"gravity 2.0 impulse 8.0"), service.renderer.calls);

		engine.onVisibilityChanged(false);
		assertFalse(shadowSensors.hasListener(engine));
	}
}
