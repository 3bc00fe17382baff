/*
 * Checks how PhotosphereLargeImage cuts a photo into a fixed grid of tiles that are cached as
 * bitmaps named "<name>_<row>_<column>". The tests cover tiles following the EXIF orientation, a
 * source removed mid-cut failing the whole cache, tiles scaled to a power of two within the
 * texture limit, and the rounding rule of closestPowerOfTwo. Each test builds an image, fixes its
 * grid, points it at a test file and calls cacheImage, then decodes the cached tiles to check
 * their size and colour.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valrarix.photospherewp_free.WallpaperSettingsTest.assertColor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import valrarix._engine30.AppContext;
import valrarix._engine30.LargeImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosphereLargeImageTest {

	@Before
	public void setUp() throws Exception {
		TestImages.install();
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fixes the grid to rows by columns, reads from the named file in the test folder, and asserts
	 * that caching with no progress callback succeeded; it returns the image so callers can check
	 * its size.
	 */
	private static <T extends PhotosphereLargeImage> T cache(T image, String file, int rows, int columns) {
		image.setFixedDimensions(rows, columns);
		image.setPathDataSource(new File(TestImages.folder, file).getPath());
		assertTrue(image.cacheImage(null));
		return image;
	}

	@Test
	public void tilesFollowTheExifOrientation() {
		// each file holds 200 x 100 pixels, the left half green and the right white
		for (String file : new String[] { "exif2.jpg", "exif3.jpg" }) {
			// mirrored or turned half round, the white half shows on the left
			PhotosphereLargeImage image = cache(new PhotosphereLargeImage(file), file, 1, 2);
			assertEquals(200, image.getWidth());
			assertEquals(100, image.getHeight());
			assertColor(Color.WHITE, TestImages.cached(file + "_0_0").getPixel(64, 64));
			assertColor(Color.GREEN, TestImages.cached(file + "_0_1").getPixel(64, 64));
		}

		// mirrored, the file holding the middle of a 400 x 200 panorama: white then green, framed in black
		cache(new PhotosphereLargeImage("exif2crop.jpg"), "exif2crop.jpg", 1, 2);
		assertColor(Color.BLACK, TestImages.cached("exif2crop.jpg_0_0").getPixel(64, 128));
		assertColor(Color.WHITE, TestImages.cached("exif2crop.jpg_0_0").getPixel(192, 128));
		assertColor(Color.GREEN, TestImages.cached("exif2crop.jpg_0_1").getPixel(64, 128));

		// turned a quarter, it stands on its side
		PhotosphereLargeImage turned = cache(new PhotosphereLargeImage("exif6.jpg"), "exif6.jpg", 2, 1);
		assertEquals(100, turned.getWidth());
		assertEquals(200, turned.getHeight());
		assertColor(Color.GREEN, TestImages.cached("exif6.jpg_0_0").getPixel(64, 64));
	}

	@Test
	public void aPhotoRemovedWhileItIsCutFailsTheCache() throws Exception {
		final File photo = new File(TestImages.folder, "removed.jpg");
		Files.copy(new File(TestImages.folder, "plain.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PhotosphereLargeImage image = new PhotosphereLargeImage("removed");
		image.setFixedDimensions(1, 2);
		image.setContentDataSource(RuntimeEnvironment.getApplication(), TestImages.content("removed.jpg"));
		// The progress callback deletes the copied file when progress is reported, so the cut
		// cannot finish and cacheImage must return false.
		assertFalse(image.cacheImage(progress -> photo.delete()));
	}

	@Test
	public void tilesAreSampledDownToTheLargestTextureAndAPowerOfTwo() {
		// 401 x 201 sampled by 7 is 57 x 28, which gives 64 x 32
		cache(new PhotosphereLargeImage("capped") {
			@Override
			protected int getMaxTextureDimension() {
				return 64;
			}
		}, "plain.jpg", 1, 1);
		Bitmap tile = TestImages.cached("capped_0_0");
		assertEquals(64, tile.getWidth());
		assertEquals(32, tile.getHeight());
	}

	@Test
	public void closestPowerOfTwoRoundsToTheNearestWithinTheLimit() {
		// DataAccess is an inner class, so it needs a LargeImage instance to belong to; its two
		// abstract methods are left empty because only closestPowerOfTwo is called.
		LargeImage.DataAccess access = new LargeImage("any").new DataAccess() {
			@Override
			public boolean getDimensions(BitmapFactory.Options options) {
				return false;
			}

			@Override
			protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) {
				return null;
			}
		};
		// 1000 lies between 512 and 1024 and is nearer 1024; 700 is nearer 512; 768 is equally far
		// from both and goes up to 1024; 5000 is capped at the 2048 limit; 1 stays 1.
		assertEquals(1024, access.closestPowerOfTwo(1000, 2048));
		assertEquals(512, access.closestPowerOfTwo(700, 2048));
		assertEquals(1024, access.closestPowerOfTwo(768, 2048));
		assertEquals(2048, access.closestPowerOfTwo(5000, 2048));
		assertEquals(1, access.closestPowerOfTwo(1, 2048));
	}
}
