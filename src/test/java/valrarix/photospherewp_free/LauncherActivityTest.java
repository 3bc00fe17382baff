/*
 * Runs LauncherActivity under Robolectric in three setups and checks which screen it opens. When
 * some activity can preview a live wallpaper, it opens the preview for this app's service. When
 * none can, it opens the general live wallpaper chooser. When the service is already listed as
 * running, it opens the wallpaper's settings. The two helpers prepare the package manager and read
 * the service's label, and the preview test also checks the toast hint and that the launcher
 * finishes itself.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers an activity whose filter answers the change-live-wallpaper action; the filter
	 * carries CATEGORY_DEFAULT because startActivity only resolves implicit intents to activities
	 * that declare it.
	 */
	static void offerLiveWallpaperPreview(Application app) {
		ComponentName preview = new ComponentName("android.livepicker", "android.livepicker.Change");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(preview);
		IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(preview, filter);
	}

	/**
	 * Looks up WallpaperService's ServiceInfo with no extra flags and loads its manifest label
	 * through the same package manager.
	 */
	static String wallpaperLabel(Application app) throws Exception {
		PackageManager pm = app.getPackageManager();
		return pm.getServiceInfo(new ComponentName(app, WallpaperService.class), 0).loadLabel(pm).toString();
	}

	@Test
	public void withoutTheServiceRunningOpensThePreviewOfThisWallpaper() throws Exception {
		offerLiveWallpaperPreview(app);

		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(app, WallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals("Choose Photo Sphere Free and tap Set wallpaper.", ShadowToast.getTextOfLatestToast());
		// the name the list of live wallpapers shows
		assertEquals("Photo Sphere Free", wallpaperLabel(app));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAPreviewOpensTheLiveWallpaperChooser() {
		// No preview activity is registered here, so the launcher is expected to fall back to the
		// chooser action.
		Robolectric.buildActivity(LauncherActivity.class).setup();

		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void withTheServiceRunningOpensTheSettings() {
		// A running-service entry for this package's WallpaperService is what the launcher must
		// see to treat the wallpaper as already set.
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = app.getPackageName();
		service.service = new ComponentName(app, WallpaperService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(service));

		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, WallpaperSettings.class), intent.getComponent());
		assertTrue(activity.isFinishing());
	}
}
