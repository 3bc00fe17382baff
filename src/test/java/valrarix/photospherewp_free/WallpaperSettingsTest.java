/*
 * Tests the settings screen: its preferences and the intents their clicks start, and loading a
 * picked image either as one downscaled bitmap or as eight tiles. It checks the panorama geometry
 * stored in WallpaperPrefs, a rotation during loading, and the error path. Each load runs as the
 * system would run it: a preference click, a picker result, then a progress dialog polled until it
 * is dismissed. After loading, a renderer is built over the custom image to check which textures
 * and meshes it loads.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import valrarix._engine30.AppContext;
import valrarix._engine30.Engines;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screen writes; assertStored reads it back, and each load
	 * writes its large-image choice to it first.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", 0);
	private ActivityController<WallpaperSettings> controller;

	@Before
	public void setUp() throws Exception {
		TestImages.install();
		controller = Robolectric.buildActivity(WallpaperSettings.class).setup();
	}

	/**
	 * Calls the preference's click listener directly and returns the intent that click started;
	 * the Picasa test shares this helper.
	 */
	static Intent click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(activity).getNextStartedActivity();
	}

	// Hands the picker's result to the screen, as the system does
	private ProgressDialog startLoading(Uri image, boolean large) {
		prefs.edit().putBoolean("pref_use_large_customimage", large).commit();
		Intent picker = click(controller.get(), "pref_customimage");
		shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	static void awaitDismissed(final ProgressDialog dialog) throws Exception {
		PicasaImagesActivityTest.until(() -> !dialog.isShowing());
	}

	/**
	 * The defaults make a key that was never written fail: islarge defaults to the opposite of the
	 * expected value, and the offsets default to -1.
	 */
	private void assertStored(String name, boolean large, int croppedWidth, int croppedHeight, int fullWidth, int fullHeight, int left, int top) {
		assertEquals(name, prefs.getString("pref_customimage", ""));
		assertEquals(large, prefs.getBoolean("pref_customimage_islarge", !large));
		assertEquals(croppedWidth, prefs.getInt("pref_croppedareaimagewidthpixels", 0));
		assertEquals(croppedHeight, prefs.getInt("pref_croppedareaimageheightpixels", 0));
		assertEquals(fullWidth, prefs.getInt("pref_fullpanowidthpixels", 0));
		assertEquals(fullHeight, prefs.getInt("pref_fullpanoheightpixels", 0));
		assertEquals(left, prefs.getInt("pref_croppedarealeftpixels", -1));
		assertEquals(top, prefs.getInt("pref_croppedareatoppixels", -1));
	}

	/**
	 * Compares red, green and blue within 15 either way, so JPEG-decoded colours still match;
	 * alpha is ignored, and the failure message is the pixel in hex.
	 */
	static void assertColor(int expected, int pixel) {
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 16
				&& Math.abs(Color.green(expected) - Color.green(pixel)) < 16 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 16);
	}

	// A renderer set to the custom image, after its first frame
	private IsolatedRenderer renderCustomImage() {
		prefs.edit().putBoolean("pref_usecustomimage", true).commit();
		AppContext.setContext(app);
		IsolatedRenderer renderer = new IsolatedRenderer();
		renderer.onContextChanged();
		renderer.onDrawFrame();
		return renderer;
	}

	@Test
	public void showsEveryPreferenceAndItsButtonsOpenThePickersAndStorePages() {
		WallpaperSettings settings = controller.get();
		for (String key : new String[] { "pref_bg", "pref_usecustomimage", "pref_customimage", "pref_custompicasa",
				"pref_use_large_customimage", "pref_rotate360", "pref_user_scroll", "pref_scroll_speed", "pref_acceldir",
				"pref_fullversion", "pref_otherproducts" })
			assertNotNull(key, settings.findPreference(key));
		// pref_bg holds beach on a fresh screen.
		assertEquals("beach", prefs.getString("pref_bg", ""));

		// The custom image preference starts a chooser whose EXTRA_INTENT is the GET_CONTENT image
		// picker.
		Intent chooser = click(settings, "pref_customimage");
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		assertEquals(new ComponentName(app, PicasaImagesActivity.class), click(settings, "pref_custompicasa").getComponent());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=valrarix.photospherewp"),
				click(settings, "pref_fullversion").getData());
		assertEquals("market.android.com", click(settings, "pref_otherproducts").getData().getHost());
	}

	@Test
	public void aSmallImageIsDownscaledBorderedStoredAndShown() throws Exception {
		// XMP that describes the image at twice its size is scaled to it; the part of a larger
		// panorama gets a black border
		awaitDismissed(startLoading(TestImages.content("gpano.jpg"), false));
		// The XMP gives a 400 x 200 crop at (200, 100) in an 800 x 400 panorama. The cache is 402
		// x 202, the image plus one black pixel on each side, so (0, 100) and (200, 201) fall on
		// the border and (200, 100) falls inside.
		assertStored("pref_customimage_cstalt", false, 400, 200, 800, 400, 200, 100);
		Bitmap cached = TestImages.cached("pref_customimage_cstalt");
		assertEquals(402, cached.getWidth());
		assertEquals(202, cached.getHeight());
		assertColor(Color.BLACK, cached.getPixel(0, 100));
		assertColor(Color.RED, cached.getPixel(200, 100));
		assertColor(Color.BLACK, cached.getPixel(200, 201));

		// without XMP the whole image is the panorama: an odd side loses a pixel, under the
		// other cache name
		awaitDismissed(startLoading(TestImages.fileUrl("plain.jpg"), false));
		// 401 x 201 is stored as 400 x 200, with a crop offset of 0, 0.
		assertStored("pref_customimage", false, 401, 201, 401, 201, 0, 0);
		cached = TestImages.cached("pref_customimage");
		assertEquals(400, cached.getWidth());
		assertEquals(200, cached.getHeight());
		assertColor(Color.BLUE, cached.getPixel(0, 0));

		assertTrue(Engines.textures(renderCustomImage()).contains("pref_customimage"));
	}

	@Test
	public void aLargeImageIsCutIntoEightTilesOfTheFullPanorama() throws Exception {
		awaitDismissed(startLoading(TestImages.content("gpano.jpg"), true));
		assertStored("pref_customimage_cstalt", true, 400, 200, 800, 400, 200, 100);
		// tiles of 200 x 200 become 256 x 256; the image covers (200, 100) to (600, 300)
		Bitmap outside = TestImages.cached("pref_customimage_cstalt_0_0");
		assertEquals(256, outside.getWidth());
		assertColor(Color.BLACK, outside.getPixel(128, 200));
		Bitmap border = TestImages.cached("pref_customimage_cstalt_0_1");
		assertColor(Color.BLACK, border.getPixel(128, 64));
		assertColor(Color.RED, border.getPixel(128, 192));
		assertColor(Color.RED, TestImages.cached("pref_customimage_cstalt_1_2").getPixel(64, 64));
		assertColor(Color.BLACK, TestImages.cached("pref_customimage_cstalt_1_3").getPixel(64, 64));

		IsolatedRenderer renderer = renderCustomImage();
		for (int row = 0; row < 2; ++row) {
			for (int column = 0; column < 4; ++column) {
				assertTrue(Engines.textures(renderer).contains("pref_customimage_cstalt_" + row + "_" + column));
				// Top-row tiles are matched to meshes named sphere_t_ and bottom-row tiles to
				// sphere_b_, one per column, and each mesh is expected to hold 8 * 8 * 6 indices.
				assertEquals(8 * 8 * 6, Engines.indexCount(renderer, (row == 0 ? "sphere_t_" : "sphere_b_") + column));
			}
		}

		awaitDismissed(startLoading(TestImages.fileUrl("plain.jpg"), true));
		assertStored("pref_customimage", true, 401, 201, 401, 201, 0, 0);
		// The whole 401 x 201 image fills the grid, so even the bottom-right tile starts with
		// image colour.
		assertColor(Color.BLUE, TestImages.cached("pref_customimage_1_3").getPixel(0, 0));
	}

	@Test
	public void aRotationWhileLoadingKeepsTheLoaderAndItsDialog() throws Exception {
		// The static gate holds the provider's reads, so loading is still running when the
		// activity is recreated.
		TestImages.gate = new CountDownLatch(1);
		try {
			assertTrue(startLoading(TestImages.content("gpano.jpg"), true).isShowing());
			Object loader = ReflectionHelpers.getField(controller.get(), "loader");

			controller.recreate();
			// The loader object must survive the recreate, and the new screen shows a determinate
			// progress dialog for it.
			assertSame(loader, ReflectionHelpers.getField(controller.get(), "loader"));
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertFalse(dialog.isIndeterminate());

			TestImages.gate.countDown();
			awaitDismissed(dialog);
			assertStored("pref_customimage_cstalt", true, 400, 200, 800, 400, 200, 100);
		} finally {
			// The gate is static, so it is cleared even when an assertion fails; otherwise later
			// tests would block in openFile.
			TestImages.gate = null;
		}
	}

	@Test
	public void aSourceThatCannotBeReadShowsTheError() throws Exception {
		awaitDismissed(startLoading(TestImages.content("missing.jpg"), false));
		// Idling runs any pending main-thread work before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_custom_image), ShadowToast.getTextOfLatestToast());
		// A failed load leaves the stored image name empty.
		assertEquals("", prefs.getString("pref_customimage", ""));
	}
}
