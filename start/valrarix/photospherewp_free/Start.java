/*
 * Neither test asserts anything. launcher prints the activity LauncherActivity started and the
 * toast it showed. wallpaper takes a WallpaperService engine through the calls Android makes, in
 * order: create, surface created, surface sized to 1080 x 1920, visible, a drag, then hidden,
 * surface destroyed, engine destroyed and service destroyed.
 */
package valrarix.photospherewp_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import valrarix._engine30.BaseWallpaperService;

/**
 * The start command (mvn test -Dtest=Start): starts the app under Robolectric as Android would,
 * the launcher activity and then the live wallpaper, and prints what they did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launcher() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		System.out.println("LauncherActivity sent the user to " + shadowOf(app).getNextStartedActivity()
				+ " with the hint \"" + ShadowToast.getTextOfLatestToast() + "\"");
	}

	@Test
	public void wallpaper() throws InterruptedException {
		// Only create is run on the service; the engine comes from onCreateEngine and is cast to
		// the base engine type so its lifecycle methods can be called directly.
		ServiceController<WallpaperService> service = Robolectric.buildService(WallpaperService.class).create();
		BaseWallpaperService<?>.BaseWallpaperEngine engine =
				(BaseWallpaperService<?>.BaseWallpaperEngine) service.get().onCreateEngine();
		SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 1080, 1920);
		engine.onVisibilityChanged(true);

		// the engine scrolls by drags: each step drags a quarter of the screen to the left
		IsolatedRenderer renderer = ReflectionHelpers.getField(service.get(), "renderer");
		// The touch starts at x 1000 and move n is at 1000 - 270n, so the fifth move and the
		// release are at -350, past the left edge.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 900, 0));
		for (int step = 0; step < 5; ++step) {
			// The pause and print come before each move, so step 0 shows the camera before any
			// drag and each later line reflects the previous move.
			Thread.sleep(500);
			System.out.println("WallpaperService, after " + step + " drag steps: camera looks along "
					+ renderer.camera.getDirection());
			engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1000 - 270 * (step + 1), 900, 0));
		}
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000 - 270 * 5, 900, 0));

		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.destroy();
	}
}
