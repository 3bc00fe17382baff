package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * An image too large for one texture, cut into a grid of power-of-two tiles that are cached as
 * files named name_row_column in the app's files folder. Row 0 is the top.
 */
public class LargeImage {

	public interface OnCacheProgressUpdatedListener {
		// progress runs from 0 to 1
		public void onCacheProgressUpdated(float progress);
	}

	/**
	 * Where the image's pixels come from.
	 */
	public abstract class DataAccess {

		/**
		 * Fills outWidth and outHeight with the image's size; false when it cannot be read.
		 */
		public abstract boolean getDimensions(BitmapFactory.Options options);

		protected abstract Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException;

		/**
		 * The region as a bitmap whose sides are powers of two within getMaxTextureDimension(),
		 * sampled down on decode while the region is larger. Reports half of this tile's share of
		 * progress once the region is decoded.
		 */
		public Bitmap getPowerOfTwoBitmapForRegion(int width, int height, int x, int y,
				OnCacheProgressUpdatedListener listener, float baseProgress, float progressMultiplier) throws IOException {
			int max = getMaxTextureDimension();
			BitmapFactory.Options options = new BitmapFactory.Options();
			while (width / options.inSampleSize > max || height / options.inSampleSize > max)
				options.inSampleSize *= 2;

			Bitmap bitmap = getBitmapRegion(new Rect(x, y, x + width, y + height), options);
			if (listener != null)
				listener.onCacheProgressUpdated(baseProgress + 0.5f * progressMultiplier);

			int scaledWidth = closestPowerOfTwo(bitmap.getWidth(), max);
			int scaledHeight = closestPowerOfTwo(bitmap.getHeight(), max);
			if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight())
				return bitmap;

			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			bitmap.recycle();
			return scaled;
		}

		/**
		 * The power of two nearest to value, at most max: 1000 gives 1024, 700 gives 512, and a
		 * tie goes up.
		 */
		public int closestPowerOfTwo(int value, int max) {
			int lower = Integer.highestOneBit(Math.max(value, 1));
			int closest = (value - lower < lower * 2 - value) ? lower : lower * 2;
			return Math.min(closest, max);
		}
	}

	private final String name;
	private DataAccess dataAccess = null;
	private int width = 0;
	private int height = 0;

	// 0 fits the grid to the largest texture
	private int fixedRows = 0;
	private int fixedColumns = 0;

	// the grid found in the cache by load()
	private int loadedRows = 0;
	private int loadedColumns = 0;

	public LargeImage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFixedDimensions(int rows, int columns) {
		fixedRows = rows;
		fixedColumns = columns;
	}

	protected void initDataSource(DataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}

	// The size the data source reported to cacheImage
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected int getMaxTextureDimension() {
		return GL20.getTextureDimensionMax();
	}

	private String tileName(int row, int column) {
		return name + "_" + row + "_" + column;
	}

	/**
	 * Cuts the data source's image into tiles and writes them; true when every tile is written.
	 */
	public boolean cacheImage(OnCacheProgressUpdatedListener listener) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (dataAccess == null || !dataAccess.getDimensions(options))
			return false;

		width = options.outWidth;
		height = options.outHeight;
		int max = getMaxTextureDimension();
		int rows = fixedRows > 0 ? fixedRows : (height + max - 1) / max;
		int columns = fixedColumns > 0 ? fixedColumns : (width + max - 1) / max;
		int tiles = rows * columns;

		try {
			for (int row = 0; row < rows; ++row) {
				for (int column = 0; column < columns; ++column) {
					int tile = row * columns + column;
					int x = width * column / columns;
					int y = height * row / rows;
					Bitmap bitmap = dataAccess.getPowerOfTwoBitmapForRegion(
							width * (column + 1) / columns - x, height * (row + 1) / rows - y, x, y,
							listener, (float) tile / tiles, 1.0f / tiles);
					if (bitmap == null
							|| !TextureManager.copyBitmapToCache(AppContext.getContext(), bitmap, tileName(row, column), true))
						return false;

					if (listener != null)
						listener.onCacheProgressUpdated((float) (tile + 1) / tiles);
				}
			}
		} catch (IOException e) {
			SysLog.writeD("LargeImage: ERROR caching " + name + ": " + e);
			return false;
		}
		return true;
	}

	public void deleteCache() {
		Context context = AppContext.getContext();
		String tilePattern = Pattern.quote(name) + "_\\d+_\\d+";
		for (String file : context.fileList()) {
			if (file.matches(tilePattern))
				context.deleteFile(file);
		}
	}

	/**
	 * Loads the cached tiles as textures.
	 *
	 * @param clampToEdge whether the tiles' edges clamp, which keeps seams from showing
	 */
	public void load(TextureManager tm, boolean clampToEdge) {
		Context context = AppContext.getContext();
		loadedRows = 0;
		while (context.getFileStreamPath(tileName(loadedRows, 0)).isFile())
			++loadedRows;
		loadedColumns = 0;
		while (context.getFileStreamPath(tileName(0, loadedColumns)).isFile())
			++loadedColumns;

		for (int row = 0; row < loadedRows; ++row) {
			for (int column = 0; column < loadedColumns; ++column)
				tm.loadTextureFromPath(tileName(row, column), false, clampToEdge);
		}
	}

	public void unload(TextureManager tm) {
		for (int row = 0; row < loadedRows; ++row) {
			for (int column = 0; column < loadedColumns; ++column)
				tm.unload(tileName(row, column));
		}
	}

	public void bind(TextureManager tm, int row, int column) {
		tm.bindTextureID(tileName(row, column));
	}
}
