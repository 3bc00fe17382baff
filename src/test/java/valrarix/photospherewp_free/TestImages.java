/*
 * install copies each named resource image into the cache folder, replacing earlier copies, and
 * registers this provider under AUTHORITY. content and fileUrl then build the two kinds of URI
 * that tests hand to the code, and cached decodes what that code wrote to the files folder. query
 * and openFile resolve a URI only by its last path segment, so any name maps to folder/name.
 */
package valrarix.photospherewp_free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

/**
 * The test images (src/test/resources/images) in a folder, served as a gallery serves them:
 * content URIs whose DATA column gives the file. A gate can hold the reads.
 */
public class TestImages extends ContentProvider {

	static final String AUTHORITY = "valrarix.test.images";
	static File folder;
	/**
	 * Volatile because the test thread sets and clears it while provider reads run on loader
	 * threads; null lets reads go straight through.
	 */
	static volatile CountDownLatch gate = null;

	static void install() throws IOException {
		folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		folder.mkdirs();
		for (String name : new String[] { "gpano.jpg", "plain.jpg", "exif2.jpg", "exif3.jpg", "exif6.jpg", "exif2crop.jpg" }) {
			try (InputStream in = TestImages.class.getResourceAsStream("/images/" + name)) {
				Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Robolectric.setupContentProvider(TestImages.class, AUTHORITY);
	}

	static Uri content(String name) {
		return Uri.parse("content://" + AUTHORITY + "/" + name);
	}

	static Uri fileUrl(String name) {
		return Uri.fromFile(new File(folder, name));
	}

	/**
	 * Decodes a bitmap that the code under test saved in the app's files folder; BitmapFactory
	 * returns null when the file is absent.
	 */
	static Bitmap cached(String name) {
		return BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME });
		cursor.addRow(new Object[] { new File(folder, uri.getLastPathSegment()).getPath(), uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			if (gate != null)
				gate.await();
		} catch (InterruptedException e) {
			throw new FileNotFoundException();
		}
		File file = new File(folder, uri.getLastPathSegment());
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
