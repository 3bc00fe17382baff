package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Keeps GL textures by name. A name is a file in the app's files folder (what copyBitmapToCache
 * wrote), else a drawable of that name.
 */
public class TextureManager {

	final HashMap<String, Integer> textures = new HashMap<String, Integer>();

	public int loadTextureFromPath(String name) {
		return loadTextureFromPath(name, false, false);
	}

	/**
	 * Loads a named image once and returns its texture, 0 when it cannot be decoded.
	 *
	 * @param mipmaps whether to build mipmaps (power-of-two images only)
	 * @param clampToEdge whether the edges clamp instead of repeating
	 */
	public synchronized int loadTextureFromPath(String name, boolean mipmaps, boolean clampToEdge) {
		Integer loaded = textures.get(name);
		if (loaded != null)
			return loaded;

		int texture = 0;
		Bitmap bitmap = decode(name);
		if (bitmap == null) {
			SysLog.writeD("TextureManager: ERROR loading " + name);
		} else {
			GL20 gl = GL20.gl;
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			texture = ids[0];
			gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			int wrap = clampToEdge ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			if (mipmaps)
				gl.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			bitmap.recycle();
		}
		textures.put(name, texture);
		return texture;
	}

	private static Bitmap decode(String name) {
		Context context = AppContext.getContext();
		File file = context.getFileStreamPath(name);
		if (file.isFile())
			return BitmapFactory.decodeFile(file.getPath());

		int id = AppContext.getResourceID(name, "drawable");
		if (id == 0)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), id, options);
	}

	// A texture not loaded yet is loaded with the defaults
	public synchronized void bindTextureID(String name) {
		Integer texture = textures.get(name);
		GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture != null ? texture : loadTextureFromPath(name));
	}

	public synchronized void unload(String name) {
		Integer texture = textures.remove(name);
		if (texture != null && texture != 0)
			GL20.gl.glDeleteTextures(1, new int[] { texture }, 0);
	}

	public synchronized void unload() {
		SysLog.writeV("TextureManager unloading all textures");
		for (String name : textures.keySet().toArray(new String[0]))
			unload(name);
	}

	// STATIC

	// A source opened twice: once for the bounds, once for the pixels
	private interface StreamSource {
		InputStream open() throws IOException;
	}

	// null when the file cannot be read
	public static Bitmap getSizedArbitraryBitmap(final String path, int maxBytes) {
		try {
			return decodeSized(new StreamSource() {
				public InputStream open() throws IOException {
					return new FileInputStream(path);
				}
			}, maxBytes);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap getSizedArbitraryBitmapFromContent(final Context context, final Uri uri, int maxBytes) throws IOException {
		return decodeSized(new StreamSource() {
			public InputStream open() throws IOException {
				return context.getContentResolver().openInputStream(uri);
			}
		}, maxBytes);
	}

	// An http(s) or file URL
	public static Bitmap getSizedArbitraryBitmapFromUri(final Uri uri, int maxBytes) throws IOException {
		return decodeSized(new StreamSource() {
			public InputStream open() throws IOException {
				return new URL(uri.toString()).openStream();
			}
		}, maxBytes);
	}

	private static Bitmap decodeSized(StreamSource source, int maxBytes) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = source.open();
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
		options.inSampleSize = sampleSize(options, maxBytes);
		options.inJustDecodeBounds = false;
		is = source.open();
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}

	// The smallest power of two that keeps the decoded ARGB_8888 bitmap within maxBytes
	private static int sampleSize(BitmapFactory.Options bounds, int maxBytes) {
		int sampleSize = 1;
		while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) * 4 > maxBytes)
			sampleSize *= 2;
		return sampleSize;
	}

	/**
	 * Writes the bitmap as a PNG file of that name in the app's files folder, where
	 * loadTextureFromPath finds it. True on success.
	 *
	 * @param recycle whether to recycle the bitmap once written
	 */
	public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String filename, boolean recycle) {
		boolean written = false;
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			SysLog.writeD("TextureManager: ERROR writing " + filename);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					written = false;
				}
			}
			if (recycle)
				bitmap.recycle();
		}
		return written;
	}
}
