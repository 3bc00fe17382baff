/*
 * Drives PicasaImagesActivity against a local PhotoServer through the user name dialog, the album
 * list, the photo grids and the returned result. The server serves a folder laid out as
 * user/album/photo. The helper until pumps the main looper while background fetches finish.
 * holdPool swaps in a single-thread pool blocked behind a latch, so a test can freeze loading at a
 * chosen moment. The tests cover browsing and picking, users with one or no albums, a rotation
 * with the server stopped, leaving while albums load, and the thumbnail cache's cap and eviction
 * order.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.google.api.services.picasa.PicasaUrl;
import com.google.api.services.picasa.model.MediaGroup;
import com.google.api.services.picasa.model.MediaThumbnail;
import com.google.api.services.picasa.model.PhotoEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import standins.PhotoServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicasaImagesActivityTest {

	private PhotoServer server;
	private ActivityController<PicasaImagesActivity> controller;

	// alice has two albums, bob one, carol none
	@Before
	public void setUp() throws Exception {
		TestImages.install();
		// Builds albums/<user>/<album>/ under the cache folder; each entry copies the test image
		// of the same file name.
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "albums");
		for (String image : new String[] { "alice/Beach/gpano.jpg", "alice/Beach/plain.jpg", "alice/Hills/plain.jpg", "bob/Solo/plain.jpg" }) {
			File file = new File(folder, image);
			file.getParentFile().mkdirs();
			Files.copy(new File(TestImages.folder, file.getName()).toPath(), file.toPath());
		}
		server = new PhotoServer(folder, 0);
		// Points PicasaUrl's root at the local server, so the URLs the activity uses start at
		// server.getRoot(), as the picked URL below shows.
		System.setProperty(PicasaUrl.ROOT_PROPERTY, server.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls for up to 20000 ms. Each pass idles the main looper so results posted from background
	 * threads get handled, then sleeps 10 ms. The final call inside the assert lets a condition
	 * that turned true right at the deadline still pass.
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * Builds a fresh activity and keeps its controller for later recreate calls. It submits the
	 * name dialog twice: an empty name must leave the dialog open, then the real name is sent. It
	 * returns once either albums are shown or the no-images text is visible.
	 */
	private PicasaImagesActivity showAlbumsOf(String user) throws Exception {
		controller = Robolectric.buildActivity(PicasaImagesActivity.class).setup();
		PicasaImagesActivity.UserNameDialog dialog = (PicasaImagesActivity.UserNameDialog) ShadowDialog.getLatestDialog();
		dialog.editText.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());

		dialog.editText.setText(user);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final PicasaImagesActivity activity = controller.get();
		until(() -> activity.hasImages || activity.findViewById(R.id.image_no_images_text).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void listsAUsersAlbumsAndReturnsTheChosenPhotoFullSize() throws Exception {
		final PicasaImagesActivity activity = showAlbumsOf("alice");
		assertEquals(View.VISIBLE, activity.albumListView.getVisibility());
		assertEquals(2, activity.albumListView.getAdapter().getCount());
		assertEquals("Beach", activity.albumListView.getAdapter().getItem(0));

		// Opening the first album swaps the album list for that album's photo grid; the grid's
		// second item, clicked below, is plain.jpg.
		activity.albumListView.performItemClick(null, 0, 0);
		until(() -> activity.imageListViews[0].getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.albumListView.getVisibility());
		final GridView grid = activity.gridViews.get(0);
		assertEquals(2, grid.getAdapter().getCount());
		// the loading animation runs until the thumbnail arrives
		until(() -> grid.getChildCount() == 2);
		until(() -> grid.getChildAt(1).findViewById(R.id.image_list_image_view).getBackground() instanceof BitmapDrawable);
		// An intrinsic width of 72 is the width of the thumbnail the activity chose to fetch.
		assertEquals(72, grid.getChildAt(1).findViewById(R.id.image_list_image_view).getBackground().getIntrinsicWidth());

		// Back from a photo grid returns to the album list instead of finishing the activity.
		activity.onBackPressed();
		until(() -> activity.albumListView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.imageListViews[0].getVisibility());
		assertFalse(activity.isFinishing());

		activity.albumListView.performItemClick(null, 0, 0);
		until(() -> activity.imageListViews[0].getVisibility() == View.VISIBLE);
		// Clicking a photo finishes the activity with RESULT_OK and the URL with size segment s0,
		// the full-size form this test expects.
		grid.performItemClick(null, 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String picked = shadowOf(activity).getResultIntent().getStringExtra(PicasaImagesActivity.INTENT_EXTRA_IMAGE_URI);
		assertEquals(server.getRoot() + "image/alice/Beach/s0/plain.jpg", picked);

		// the settings screen loads it as a picked image
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// The returned intent is fed to the settings screen as the result of its Picasa
		// preference's request. 401 is plain.jpg's full width, and the copy cached under the
		// cstalt name drops the odd pixel to 400.
		Intent request = WallpaperSettingsTest.click(settings, "pref_custompicasa");
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		WallpaperSettingsTest.awaitDismissed((android.app.ProgressDialog) ShadowDialog.getLatestDialog());
		assertEquals(401, settings.getSharedPreferences("WallpaperPrefs", 0).getInt("pref_fullpanowidthpixels", 0));
		assertEquals(400, TestImages.cached("pref_customimage_cstalt").getWidth());
	}

	@Test
	public void aUserWithOneAlbumSeesItAndOneWithNoneHasNoImages() throws Exception {
		PicasaImagesActivity activity = showAlbumsOf("bob");
		assertEquals(View.VISIBLE, activity.albumListView.getVisibility());
		assertEquals("Solo", activity.albumListView.getAdapter().getItem(0));
		// A second activity is built for carol, who has no album folder, so only the no-images
		// text shows.
		activity = showAlbumsOf("carol");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.image_no_images_text).getVisibility());
		assertEquals(View.GONE, activity.albumListView.getVisibility());
	}

	@Test
	public void aRotationKeepsTheAlbumsAndPhotosFetched() throws Exception {
		final PicasaImagesActivity before = showAlbumsOf("alice");
		before.albumListView.performItemClick(null, 0, 0);
		until(() -> before.imageListViews[0].getVisibility() == View.VISIBLE);
		// With the server stopped, anything the recreated activity shows must come from its saved
		// state rather than a new fetch.
		server.stop();

		controller.recreate();
		final PicasaImagesActivity after = controller.get();
		until(() -> after.imageListViews != null && after.imageListViews[0].getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, after.albumListView.getVisibility());
		assertEquals(2, after.albums.size());
		for (int i = 0; i < 2; ++i) {
			assertEquals(before.albums.get(i).title, after.albums.get(i).title);
			assertEquals(before.albums.get(i).getFeedLink(), after.albums.get(i).getFeedLink());
		}
		// The second album was never opened, so no photo list is restored for it.
		assertNull(after.photoLists.get(1));
		for (int j = 0; j < 2; ++j) {
			PhotoEntry photo = before.photoLists.get(0).get(j), restored = after.photoLists.get(0).get(j);
			assertEquals(photo.title, restored.title);
			assertEquals(photo.mediaGroup.content.url, restored.mediaGroup.content.url);
			assertEquals(3, restored.mediaGroup.thumbnails.size());
			for (int k = 0; k < 3; ++k) {
				MediaThumbnail thumbnail = photo.mediaGroup.thumbnails.get(k), copy = restored.mediaGroup.thumbnails.get(k);
				// URL, width and height are joined into one string, so a single assertion compares
				// all three.
				assertEquals(thumbnail.url + thumbnail.width + "x" + thumbnail.height, copy.url + copy.width + "x" + copy.height);
			}
		}
	}

	// The activity's tasks wait in a single-thread pool until the gate opens
	private static CountDownLatch holdPool(PicasaImagesActivity activity) {
		final CountDownLatch gate = new CountDownLatch(1);
		activity.threadPool = Executors.newSingleThreadExecutor();
		// This first task blocks on the latch, so every later task queues behind it on the one
		// thread; an interruption only ends the wait and frees the thread.
		activity.threadPool.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return gate;
	}

	@Test
	public void albumsStillLoadingWhenTheUserLeavesShowOnReturn() throws Exception {
		controller = Robolectric.buildActivity(PicasaImagesActivity.class).setup();
		final PicasaImagesActivity activity = controller.get();
		final CountDownLatch gate = holdPool(activity);
		PicasaImagesActivity.UserNameDialog dialog = (PicasaImagesActivity.UserNameDialog) ShadowDialog.getLatestDialog();
		dialog.editText.setText("alice");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The name is sent while the pool is held, so the album fetch is still queued when the
		// activity is paused, has its state saved and is stopped.
		controller.pause().saveInstanceState(new Bundle()).stop();
		gate.countDown();
		// On a single thread, a no-op submitted after the gate opens runs only after every earlier
		// task, so get() returns once the album fetch has finished while the activity is stopped.
		activity.threadPool.submit(() -> null).get();

		controller.restart().resume();
		until(() -> activity.hasImages && activity.loadingDialog == null);
		assertEquals(2, activity.albumListView.getAdapter().getCount());
	}

	/**
	 * Builds a photo entry from WIDTHxHEIGHT strings; each thumbnail URL is the base, then the
	 * width, then /gpano.jpg.
	 */
	private static PhotoEntry photo(String url, String... sizes) {
		PhotoEntry photo = new PhotoEntry();
		photo.mediaGroup = new MediaGroup();
		photo.mediaGroup.thumbnails = new ArrayList<MediaThumbnail>();
		for (String size : sizes) {
			MediaThumbnail thumbnail = new MediaThumbnail();
			thumbnail.url = url + size.split("x")[0] + "/gpano.jpg";
			thumbnail.width = size.split("x")[0];
			thumbnail.height = size.split("x")[1];
			photo.mediaGroup.thumbnails.add(thumbnail);
		}
		return photo;
	}

	@Test
	public void thumbnailsTakeTheSmallestWithinTheCapAndTheLeastRecentlyUsedGoFirst() throws Exception {
		PicasaImagesActivity activity = showAlbumsOf("alice");
		// the loads wait in the pool
		final CountDownLatch gate = holdPool(activity);

		// 400 x 300 is past the cap: nothing is fetched
		assertNull(activity.getThumbnail(photo(server.getRoot(), "400x300"), 0, 0));
		assertTrue(activity.thumbnailQueue.isEmpty());

		// Uses a real album URL with a non-numeric size among the others; asking for positions 0
		// to THUMBNAIL_POOL_SIZE - 1 starts one load each and fills the queue exactly.
		PhotoEntry photo = photo(server.getRoot() + "image/alice/Beach/s", "288x144", "72x36", "axb", "144x72");
		for (int position = 0; position < PicasaImagesActivity.THUMBNAIL_POOL_SIZE; ++position)
			assertNull(activity.getThumbnail(photo, 0, position));
		assertEquals(PicasaImagesActivity.THUMBNAIL_POOL_SIZE, activity.thumbnailQueue.size());

		// a thumbnail in use moves to the back, so the next one to go is the second
		PicasaImagesActivity.ThumbnailInfo first = activity.thumbnails.get(0).get(0);
		first.thumbnail = new BitmapDrawable();
		assertSame(first.thumbnail, activity.getThumbnail(photo, 0, 0));
		PicasaImagesActivity.ThumbnailInfo second = activity.thumbnails.get(0).get(1);
		// One position past the pool size evicts the least recently used entry, position 1: its
		// slot is cleared, its load cancelled, and the queue stays at the cap.
		assertNull(activity.getThumbnail(photo, 0, PicasaImagesActivity.THUMBNAIL_POOL_SIZE));
		assertEquals(PicasaImagesActivity.THUMBNAIL_POOL_SIZE, activity.thumbnailQueue.size());
		assertNull(activity.thumbnails.get(0).get(1));
		assertTrue(second.loadingTask.isCancelled());
		assertSame(first, activity.thumbnails.get(0).get(0));
		// Opening the gate lets the queued tasks run, so the pool thread is not left blocked after
		// the test.
		gate.countDown();
	}
}
