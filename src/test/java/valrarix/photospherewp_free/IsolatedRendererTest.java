/*
 * Checks how IsolatedRenderer turns its camera from launcher offsets, drags, auto-scroll and the
 * accelerometer, as set in the WallpaperPrefs shared preferences. It also checks that a frame and
 * a sensor reading do not overlap. Tests change the preferences between steps on one renderer, so
 * each edit takes effect on the calls that follow without building a new renderer.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix._engine30.AppContext;
import valrarix._engine30.Vector3;

@RunWith(RobolectricTestRunner.class)
public class IsolatedRendererTest {

	private SharedPreferences prefs;
	private IsolatedRenderer renderer;

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		// These are the same preferences the renderer reads; edits are committed so they are
		// visible at once.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
		renderer = new IsolatedRenderer();
	}

	// One step that closes the whole gap to the target offset
	private void assertLooksAlong(float x, float y, float z) {
		renderer.updateCamera(1 / 1.75f);
		Vector3 look = renderer.camera.getDirection();
		assertEquals("x of " + look, x, look.x, 1e-3);
		assertEquals("y of " + look, y, look.y, 1e-3);
		assertEquals("z of " + look, z, look.z, 1e-3);
	}

	@Test
	public void offsetsTurnAFullTurnWith360AndTheSwivelWithout() {
		// the bundled panorama is full width: changes of the offset wrap around
		assertLooksAlong(0, -1, 0);
		renderer.onOffsetsDeltaChanged(0.25f, 0);
		renderer.onOffsetsChanged(0.9f, 0);
		assertLooksAlong(-1, 0, 0);
		renderer.onOffsetsDeltaChanged(-0.5f, 0);
		// A delta of 0.25 turns a quarter, from (0, -1, 0) to (-1, 0, 0), and -0.5 then turns a
		// half, to (1, 0, 0).
		assertLooksAlong(1, 0, 0);

		// without it the launcher's offset spans the swivel (180) less a quarter of the 90-degree
		// horizontal field: 0.75 turns 78.75 degrees to the right
		prefs.edit().putBoolean("pref_rotate360", false).commit();
		renderer.onOffsetsDeltaChanged(0.25f, 0);
		renderer.onOffsetsChanged(0.75f, 0);
		assertLooksAlong((float) Math.sin(Math.toRadians(78.75)), (float) Math.cos(Math.toRadians(78.75)), 0);

		prefs.edit().putBoolean("pref_user_scroll", false).commit();
		renderer.onOffsetsChanged(0.5f, 0);
		// With user scrolling off, the offset of 0.5 leaves the view where it was.
		assertLooksAlong((float) Math.sin(Math.toRadians(78.75)), (float) Math.cos(Math.toRadians(78.75)), 0);
	}

	@Test
	public void aCustomImageKeepsItsPlaceWhenItsLargeFlagChanges() {
		// the half of a panorama straight ahead: the launcher's offset spans the swivel (90) less
		// 0.55 of the 90-degree horizontal field, so 1 turns 40.5 degrees to the right
		prefs.edit().putString("pref_customimage", "pref_customimage").putInt("pref_fullpanowidthpixels", 4096)
				.putInt("pref_fullpanoheightpixels", 2048).putInt("pref_croppedareaimagewidthpixels", 2048)
				.putInt("pref_croppedareaimageheightpixels", 2048).putInt("pref_croppedarealeftpixels", 1024)
				.putBoolean("pref_usecustomimage", true).commit();
		float x = (float) Math.sin(Math.toRadians(40.5)), y = (float) Math.cos(Math.toRadians(40.5));
		renderer.onOffsetsChanged(1, 0);
		assertLooksAlong(x, y, 0);

		prefs.edit().putBoolean("pref_customimage_islarge", true).commit();
		renderer.onOffsetsChanged(1, 0);
		// With the large flag set, the same offset still gives the same direction.
		assertLooksAlong(x, y, 0);
	}

	@Test
	public void autoScrollTurnsBySpeedSquaredUnlessTouched() {
		// -2 gives -4 * 0.0025 per second: 10 seconds take the offset from 0 to 0.9, 144 degrees
		prefs.edit().putString("pref_scroll_speed", "-2").commit();
		renderer.updateCamera(10);
		Vector3 look = renderer.camera.getDirection();
		assertEquals((float) Math.sin(Math.toRadians(144)), look.x, 1e-3);
		assertEquals((float) Math.cos(Math.toRadians(144)), look.y, 1e-3);

		renderer.onTouch(0, 0, MotionEvent.ACTION_DOWN);
		renderer.updateCamera(10);
		// A touch stops auto-scroll: another 10 s leave the view at 144 degrees.
		assertEquals((float) Math.sin(Math.toRadians(144)), renderer.camera.getDirection().x, 1e-3);
	}

	@Test
	public void tiltFollowsGravityAsFarAsTheTiltSettingSays() {
		// pref_acceldir_def 1 gives 0.08, times a vertical swivel of 45 / 45
		renderer.onAccelerometerChanged(new Vector3(0, 0, 9.8f), new Vector3());
		float length = (float) Math.hypot(1, 0.08);
		// The expected direction is (0, -1, -0.08) scaled to unit length by dividing by its
		// hypotenuse.
		assertLooksAlong(0, -1 / length, -0.08f / length);

		// A setting of -2 doubles the tilt to 0.16 and reverses its sign.
		prefs.edit().putString("pref_acceldir", "-2").commit();
		length = (float) Math.hypot(1, 0.16);
		assertLooksAlong(0, -1 / length, 0.16f / length);
	}

	@Test
	public void timeSpentHiddenIsNoFramesStep() throws Exception {
		renderer._time.updateTime();
		renderer.onPause();
		Thread.sleep(500);
		renderer.onResume();
		renderer._time.updateTime();
		// The half second spent paused is not counted in the next step, which stays under 0.25 s.
		assertTrue("step of " + renderer._time.sTimeDelta, renderer._time.sTimeDelta < 0.25f);
	}

	@Test
	public void aReadingWaitsWhileAFrameUsesTheTilt() throws Exception {
		Thread sensor = new Thread(() -> renderer.onAccelerometerChanged(new Vector3(0, 0, 9.8f), new Vector3()));
		// Holding the renderer's monitor keeps the sensor thread blocked, which shows that
		// onAccelerometerChanged synchronizes on the renderer.
		synchronized (renderer) {
			sensor.start();
			// Waits until the thread is blocked or has finished; being alive below then means it
			// is blocked, not done.
			while (sensor.isAlive() && sensor.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			assertTrue(sensor.isAlive());
		}
		// Leaving the synchronized block lets the reading complete.
		sensor.join();
	}
}
