/*
 * Checks the how-to screen's text and buttons. One button opens the system's live wallpaper
 * chooser with this app's wallpaper selected and shows a toast saying what to pick. Another closes
 * the screen, and in the free build the upgrade button opens the full version's store page.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsHowToSetTheWallpaperAndEachButtonWorks() throws Exception {
		LauncherActivityTest.offerLiveWallpaperPreview(app);
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

		String text = ((TextView) activity.findViewById(R.id.howto_description)).getText().toString();
		assertTrue(text, text.contains("Photo Sphere Live Wallpaper Free,"));

		activity.findViewById(R.id.button_takeme).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		// The intent names WallpaperService as the live wallpaper to offer.
		assertEquals(new ComponentName(app, WallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// the name the list of live wallpapers shows
		assertEquals("Choose " + LauncherActivityTest.wallpaperLabel(app) + " and tap Set wallpaper.", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFreeVersionOffersTheFullVersionsStorePage() {
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

		View upgrade = activity.findViewById(R.id.button_upgrade);
		// The upgrade button is shown in this build.
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A VIEW intent on the full version's store page, whose package id drops the _free suffix.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=valrarix.photospherewp"), intent.getData());
	}
}
