/*
 * Serves tiles of a panoramic image whose file may hold only a cropped part of the full sphere,
 * using GPano XMP values to place that part. One of three data-access inner classes is handed to
 * the base class. Its getDimensions reads bounds and metadata and fills the six shared
 * cropped-area fields. Its getBitmapRegion decodes regions from a content URI, a URL stream or a
 * file path. The shared tile method shifts each requested region from full-panorama coordinates
 * into file coordinates, pads whatever falls outside the file with black, and resizes the result
 * through closestPowerOfTwo under a 2048 limit. The path source also honours EXIF rotation and
 * flips.
 */
package valrarix.photospherewp_free;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import valrarix._engine30.LargeImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class PhotosphereLargeImage extends LargeImage{
    /**
     * The six values hold the GPano layout in file pixels: the cropped area's size, the full
     * panorama's size, and where the cropped area starts inside it. They stay 0 until a data
     * access's getDimensions runs parseMetadata, so tile decoding relies on that call coming
     * first.
     */
    private int croppedAreaHeightPixels = 0;
    private int croppedAreaWidthPixels = 0;
    private int fullPanoHeightPixels = 0;
    private int fullPanoWidthPixels = 0;
    private int croppedAreaTopPixels = 0;
    private int croppedAreaLeftPixels = 0;

    public PhotosphereLargeImage(String name)
    {
        super(name);
    }

    /**
     * Each setter wraps its source in one of the access classes below and hands it to
     * initDataSource; a content URI is read through the context's ContentResolver.
     */
    public void setContentDataSource(Context context, Uri uri)
    {
        initDataSource(new PhotosphereContentAccess(context,uri));
    }

    public void setUriDataSource(Uri uri)
    {
        initDataSource(new PhotosphereUriAccess(uri));
    }

    public void setPathDataSource(String path)
    {
        initDataSource(new PhotospherePathAccess(path));
    }

    public int getCroppedAreaHeightPixels()
    {
        return croppedAreaHeightPixels;
    }

    public int getCroppedAreaWidthPixels()
    {
        return croppedAreaWidthPixels;
    }

    public int getFullPanoHeightPixels()
    {
        return fullPanoHeightPixels;
    }

    public int getFullPanoWidthPixels()
    {
        return fullPanoWidthPixels;
    }

    public int getCroppedAreaTopPixels()
    {
        return croppedAreaTopPixels;
    }

    public int getCroppedAreaLeftPixels()
    {
        return croppedAreaLeftPixels;
    }

    /**
     * Upper bound for each side of a tile, used both to choose the decode sample size and to cap
     * the power-of-two resize.
     */
    protected int getMaxTextureDimension()
    {
        return 2048;
    }

    /**
     * Holds the tile logic that all three sources share; subclasses supply getDimensions and
     * getBitmapRegion, and parseMetadata writes the outer fields that the tile logic reads.
     */
    private abstract class PhotosphereDataAccess extends LargeImage.DataAccess{
        private PhotosphereDataAccess()
        {
            super();
        }

        /**
         * Builds one tile for a region given in full-panorama coordinates. The region is decoded
         * through getBitmapRegion at a reduced sample size, any part outside the file is filled
         * with black, and the result is resized so both sides come from closestPowerOfTwo. Returns
         * null when the source yields no bitmap, except for a region lying wholly outside the
         * file, which never touches the source.
         */
        @Override
        public Bitmap getPowerOfTwoBitmapForRegion(int width, int height, int x, int y, OnCacheProgressUpdatedListener listener, float baseProgress, float progressMultiplier) throws IOException
        {
            // Moves the region into file coordinates; with a cropped area starting 300 pixels from
            // the left, a panorama x of 500 becomes 200 and an x of 100 becomes -200.
            x = x - croppedAreaLeftPixels;
            y = y - croppedAreaTopPixels;
            // Determine a common sample size for width and height
            int inSampleSize = 1;

            // Grows the divisor one step at a time until both sides fit; a 5000 by 1000 region
            // with a 2048 limit stops at 3, giving 1666 by 333.
            while (width/inSampleSize > getMaxTextureDimension() || height/inSampleSize > getMaxTextureDimension())
            {
                inSampleSize++;
            }
            int sampledWidth = width/inSampleSize;
            int sampledHeight = height/inSampleSize;

            Bitmap bitmap;
            // Taken when any edge of the region lies outside the file; the inner test then tells a
            // partial overlap from no overlap at all.
            if (x < 0 || y < 0 || x + width > croppedAreaWidthPixels || y + height > croppedAreaHeightPixels)
            {
                if (x + width > 0 && y + height > 0 && x < croppedAreaWidthPixels && y < croppedAreaHeightPixels)
                {
                    // We have black borders, with a portion that still has image data

                    bitmap = Bitmap.createBitmap(sampledWidth,sampledHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // Fill bitmap with solid color

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0,0,sampledWidth,sampledHeight, paint);

                    Rect imageRect = new Rect();

                    // Clips the region to the file's bounds. With a file width of 1000, an x of
                    // -200 and a width of 512, the decoded part spans 0 to 312.
                    imageRect.left = Math.max(x, 0);
                    imageRect.right = Math.min(x + width, croppedAreaWidthPixels);
                    imageRect.top = Math.max(y, 0);
                    imageRect.bottom = Math.min(y + height, croppedAreaHeightPixels);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;

                    Bitmap imagePart = getBitmapRegion(imageRect, options);
                    // A source that has gone away gives no part, and so no tile
                    if (imagePart == null)
                    {
                        bitmap.recycle();
                        return null;
                    }

                    // When the region starts before the cropped area, the decoded part is drawn
                    // after the black border on the leading side. Otherwise it is drawn at 0 and
                    // the border trails.
                    canvas.drawBitmap(imagePart, x < 0 ? -x / inSampleSize :  0, y < 0 ? -y / inSampleSize : 0, paint);

                    // The decoded part has been copied into the tile, so its memory is released at
                    // once.
                    imagePart.recycle();
                }
                else
                {
                    // Entire bitmap is empty

                    bitmap = Bitmap.createBitmap(sampledWidth,sampledHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0,0,sampledWidth,sampledHeight, paint);
                }
            }
            else
            {
                // The region lies wholly inside the file, so it is decoded directly and its
                // sampled size becomes the tile's size.
                Rect imageRect = new Rect(x, y, x + width, y + height);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;

                bitmap = getBitmapRegion(imageRect, options);
                if (bitmap == null)
                {
                    return null;
                }
            }

            // The decode step counts as half of this tile's share of progress; with a base of 0.2
            // and a multiplier of 0.1, the listener gets 0.25.
            if (listener != null)
            {
                listener.onCacheProgressUpdated(baseProgress + 0.5f*progressMultiplier);
            }

            int scaledWidth;
            int scaledHeight;
            // The longer side sets the scale so the shorter side keeps roughly its aspect: for a
            // 1666 by 333 bitmap the width goes to closestPowerOfTwo, and the height is scaled by
            // the same factor before its own rounding.
            if (bitmap.getWidth() > bitmap.getHeight())
            {
                scaledWidth = closestPowerOfTwo(bitmap.getWidth(), getMaxTextureDimension());
                float factor = (float) scaledWidth / bitmap.getWidth();
                scaledHeight = closestPowerOfTwo((int) (bitmap.getHeight() * factor), getMaxTextureDimension());
            }
            else
            {
                scaledHeight = closestPowerOfTwo(bitmap.getHeight(), getMaxTextureDimension());
                float factor = (float) scaledHeight / bitmap.getHeight();
                scaledWidth = closestPowerOfTwo((int) (bitmap.getWidth() * factor), getMaxTextureDimension());
            }

            // A new bitmap is made only when a side changes; the unscaled one is then recycled,
            // since the caller receives the copy.
            if (scaledWidth != bitmap.getWidth() || scaledHeight != bitmap.getHeight())
            {
                Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                bitmap.recycle();

                return tempBitmap;
            }

            return bitmap;
        }

        /**
         * Reads the six GPano XMP values into locals, then accepts them, rescales them to the
         * decoded file size, or replaces them with the file's own size. All six outer fields are
         * written together at the end. A value that fails to parse is skipped and leaves the count
         * short.
         */
        protected void parseMetadata(Metadata metadata, int width, int height)
        {
            int croppedAreaHeightPixels = 0;
            int croppedAreaWidthPixels = 0;
            int fullPanoHeightPixels = 0;
            int fullPanoWidthPixels = 0;
            int croppedAreaTopPixels = 0;
            int croppedAreaLeftPixels = 0;

            // Counts the values parsed; map keys are unique, so reaching 6 means every one of the
            // six keys was present and numeric.
            int numUpdates = 0;
            if(metadata != null)
            {
                XmpDirectory xmpDirectory = metadata.getDirectory(XmpDirectory.class);
                if(xmpDirectory != null)
                {
                    Map<String, String> propertyMap = xmpDirectory.getXmpProperties();
                    if (propertyMap != null) {
                        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                            if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageHeightPixels")) {
                                try {
                                    croppedAreaHeightPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageWidthPixels")) {
                                try {
                                    croppedAreaWidthPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            } else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoHeightPixels")) {
                                try {
                                    fullPanoHeightPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            } else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoWidthPixels")) {
                                try {
                                    fullPanoWidthPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaTopPixels")) {
                                try {
                                    croppedAreaTopPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            } else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaLeftPixels")) {
                                try {
                                    croppedAreaLeftPixels = Integer.parseInt(entry.getValue());
                                    numUpdates++;
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }
            }

            // If we successfully got everything, check sanity against width/height
            // Otherwise, set things up manually

            if (numUpdates != 6)
            {
                // Any missing or unparsable value discards them all: the file is treated as the
                // whole panorama with no offset, so a 4000 by 2000 file gives a 4000 by 2000
                // panorama.
                croppedAreaHeightPixels = height;
                croppedAreaWidthPixels = width;
                fullPanoHeightPixels = height;
                fullPanoWidthPixels = width;
                croppedAreaTopPixels = 0;
                croppedAreaLeftPixels = 0;
            }
            else if (width != 0 && height != 0)
            {
                // Compares the metadata's cropped size with the size actually decoded, which
                // differ when the file holds more or fewer pixels than the metadata states. A file
                // size of 0 in either direction skips this step and keeps the metadata values
                // unscaled.
                float yRatio = (float) croppedAreaHeightPixels/height;
                float xRatio = (float) croppedAreaWidthPixels/width;

                // Rescales the vertical values into file pixels. With a stated cropped height of
                // 4000 and a file height of 2000 the ratio is 2, so a panorama height of 8000
                // becomes 4000 and a top of 1000 becomes 500. A ratio of 0, from a stated cropped
                // height of 0, is left alone to avoid dividing by it.
                if (yRatio != 1.0f && yRatio != 0.0f)
                {
                    croppedAreaHeightPixels = height;
                    fullPanoHeightPixels = (int) (fullPanoHeightPixels/yRatio);
                    croppedAreaTopPixels = (int) (croppedAreaTopPixels/yRatio);
                }


                // Same rescaling for the horizontal values, using the width ratio.
                if (xRatio != 1.0f && xRatio != 0.0f)
                {
                    croppedAreaWidthPixels = width;
                    fullPanoWidthPixels = (int) (fullPanoWidthPixels/xRatio);
                    croppedAreaLeftPixels = (int) (croppedAreaLeftPixels/xRatio);
                }
            }

            // Update vars

            PhotosphereLargeImage.this.croppedAreaHeightPixels = croppedAreaHeightPixels;
            PhotosphereLargeImage.this.croppedAreaWidthPixels = croppedAreaWidthPixels;
            PhotosphereLargeImage.this.fullPanoHeightPixels = fullPanoHeightPixels;
            PhotosphereLargeImage.this.fullPanoWidthPixels = fullPanoWidthPixels;
            PhotosphereLargeImage.this.croppedAreaTopPixels = croppedAreaTopPixels;
            PhotosphereLargeImage.this.croppedAreaLeftPixels = croppedAreaLeftPixels;
        }
    }

    /**
     * Reads the image through a content URI, opening a new asset file descriptor for every call
     * rather than keeping one open.
     */
    private class PhotosphereContentAccess extends PhotosphereDataAccess {
        private final Context context;
        private final Uri uri;

        public PhotosphereContentAccess(Context context, Uri uri)
        {
            this.context = context;
            this.uri = uri;
        }

        /**
         * Decodes only the bounds, parses the metadata against them, then reports the full
         * panorama size in options instead of the file's size. Any exception leaves the result
         * false; the caller's inJustDecodeBounds value is restored either way.
         */
        public boolean getDimensions(BitmapFactory.Options options)
        {
            boolean ret = false;
            boolean originalFlag = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;

            AssetFileDescriptor afd = null;
            try
            {
                afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd != null)
                {
                    BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
                    // Metadata comes from a stream created on the same descriptor; the descriptor
                    // is then closed and cleared so the finally block does not close it a second
                    // time.
                    Metadata metadata = ImageMetadataReader.readMetadata(afd.createInputStream());
                    afd.close();
                    afd = null;

                    parseMetadata(metadata, options.outWidth, options.outHeight);

                    options.outWidth = fullPanoWidthPixels;
                    options.outHeight = fullPanoHeightPixels;

                    // A size that is not positive, such as one left by failed bounds decoding or a
                    // panorama size of 0 in the metadata, reports failure.
                    if (options.outWidth > 0 && options.outHeight > 0)
                    {
                        ret = true;
                    }
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                if (afd != null)
                {
                    try
                    {
                        afd.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            options.inJustDecodeBounds = originalFlag;
            return ret;
        }

        /**
         * Decodes one region from a fresh descriptor and releases the decoder before returning. A
         * missing file or a null descriptor gives null; other IO errors reach the caller, and the
         * descriptor is closed in every case.
         */
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException
        {
            AssetFileDescriptor afd = null;
            try
            {
                afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd != null)
                {
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(afd.getFileDescriptor(), true);

                    Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rect, options);
                    bitmapRegionDecoder.recycle();
                    return bitmap;
                }
            }
            catch (FileNotFoundException e)
            {

            }
            finally
            {
                if (afd != null)
                {
                    try
                    {
                        afd.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            return null;
        }
    }

    /**
     * Reads the image from a URL built from the URI string; a plain stream cannot be rewound, so
     * every read opens a new connection.
     */
    private class PhotosphereUriAccess extends PhotosphereDataAccess {
        private final Uri uri;

        public PhotosphereUriAccess(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options)
        {
            boolean ret = false;
            boolean originalFlag = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;

            InputStream inputStream = null;
            try {
                // get the dimension
                inputStream = (new URL(uri.toString())).openStream();
                BitmapFactory.decodeStream(inputStream, null, options);

                // The bounds decode consumes this stream, so it is closed and a second one is
                // opened for the metadata.
                inputStream.close();
                inputStream = null;

                // get metadata
                inputStream = (new URL(uri.toString())).openStream();
                Metadata metadata = ImageMetadataReader.readMetadata(inputStream);

                inputStream.close();
                inputStream = null;

                // parse metadata
                parseMetadata(metadata, options.outWidth, options.outHeight);

                // update dimension
                options.outWidth = fullPanoWidthPixels;
                options.outHeight = fullPanoHeightPixels;

                if (options.outWidth > 0 && options.outHeight > 0)
                {
                    ret = true;
                }
            } catch (Exception e) {

            } finally {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
            }
            options.inJustDecodeBounds = originalFlag;
            return ret;
        }

        /**
         * Opens a new stream and hands it to a region decoder for each tile, so the image is
         * fetched again for every region. A malformed URL gives null; other IO errors reach the
         * caller after the stream is closed.
         */
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException
        {
            InputStream inputStream = null;
            try {
                inputStream = (new URL(uri.toString())).openStream();

                if (inputStream != null) {
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
                    Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rect, options);
                    bitmapRegionDecoder.recycle();
                    return bitmap;
                }
            } catch (MalformedURLException e) {

            } finally {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
            }

            return null;
        }
    }

    /**
     * Reads the image from a file path and is the only source that applies the EXIF orientation,
     * so the sizes and regions it deals in are those of the image as displayed.
     */
    private class PhotospherePathAccess extends PhotosphereDataAccess {
        private final String path;
        public PhotospherePathAccess(String path)
        {
            this.path = path;
        }

        public boolean getDimensions(BitmapFactory.Options options)
        {
            boolean ret = false;
            boolean originalFlag = options.inJustDecodeBounds;

            try
            {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                File photosphereFile = new File(path);
                // The metadata library reads the file on its own, separately from the bounds
                // decode above.
                Metadata metadata = ImageMetadataReader.readMetadata(photosphereFile);

                parseMetadata(metadata, options.outWidth, options.outHeight);

                options.outWidth = fullPanoWidthPixels;
                options.outHeight = fullPanoHeightPixels;

                // A missing or unreadable EXIF block leaves the orientation normal instead of
                // failing the whole call.
                int orientation = ExifInterface.ORIENTATION_NORMAL;

                try
                {
                    ExifInterface exif = new ExifInterface(path);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                }
                catch (Exception e) {

                }

                // Quarter turns swap the reported sides, so a 4000 by 2000 panorama stored with a
                // 90 degree rotation is reported as 2000 by 4000; flips and a half turn keep them.
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        int temp = options.outWidth;
                        options.outWidth = options.outHeight;

                        options.outHeight = temp;
                        break;
                    default:
                        break;
                }

                if (options.outWidth > 0 && options.outHeight > 0)
                {
                    ret = true;
                }
            }
            catch(Exception e) {

            }

            options.inJustDecodeBounds = originalFlag;
            return ret;
        }

        /**
         * Maps the requested displayed region back to stored file coordinates through rectMatrix,
         * decodes that stored region, then turns or flips the result with bitmapMatrix so it
         * matches the display. A failure to open the path reaches the caller as an IOException.
         */
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException
        {
            int orientation = ExifInterface.ORIENTATION_NORMAL;

            try
            {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e) {

            }

            Matrix rectMatrix = new Matrix();
            Matrix bitmapMatrix = new Matrix();

            Rect rotatedRect = new Rect();
            RectF rectDst = new RectF(rect);

            // Stays true for every orientation handled below; only the default case, a normal
            // orientation or any other value, skips the final redraw.
            boolean needsReorientation = true;
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // Mirrors top to bottom across the file's height; with a height of 500, top
                    // 100 and bottom 200 map to 300 and 400.
                    rectMatrix.postScale(1,-1);
                    rectMatrix.postTranslate(0, croppedAreaHeightPixels);

                    bitmapMatrix.postScale(1,-1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // Mirrors across the file's width, the cropped area. With a width of 1000, left
                    // 100 and right 300 map to 700 and 900.
                    rectMatrix.postScale(-1,1);
                    rectMatrix.postTranslate(croppedAreaWidthPixels,0);

                    bitmapMatrix.postScale(-1,1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Centres the region on the origin using the image's getWidth and getHeight,
                    // turns it back a quarter, and recentres with the two swapped. With getWidth
                    // 2000 and getHeight 3000, displayed point (0,0) maps to stored (0,2000) and
                    // displayed (2000,0) to stored (0,0).
                    rectMatrix.postTranslate(-0.5f*PhotosphereLargeImage.this.getWidth(), -0.5f*PhotosphereLargeImage.this.getHeight());
                    rectMatrix.postRotate(-90);
                    rectMatrix.postTranslate(0.5f*PhotosphereLargeImage.this.getHeight(), 0.5f*PhotosphereLargeImage.this.getWidth());

                    bitmapMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // A 180 degree turn keeps width and height, so the translation back uses
                    // unswapped dimensions, those of the file.
                    rectMatrix.postTranslate(-0.5f*croppedAreaWidthPixels, -0.5f*croppedAreaHeightPixels);
                    rectMatrix.postRotate(-180);
                    rectMatrix.postTranslate(0.5f*croppedAreaWidthPixels, 0.5f*croppedAreaHeightPixels);

                    bitmapMatrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Same centring as the quarter turn above, turned the other way; with getWidth
                    // 2000 and getHeight 3000, displayed point (0,0) maps to stored (3000,0).
                    rectMatrix.postTranslate(-0.5f*PhotosphereLargeImage.this.getWidth(), -0.5f*PhotosphereLargeImage.this.getHeight());
                    rectMatrix.postRotate(-270);
                    rectMatrix.postTranslate(0.5f*PhotosphereLargeImage.this.getHeight(), 0.5f*PhotosphereLargeImage.this.getWidth());

                    bitmapMatrix.postRotate(270);
                    break;
                default:
                    needsReorientation = false;
                    break;
            }

            rectMatrix.mapRect(rectDst);

            // mapRect gives the bounds of the mapped corners, already ordered for every orientation
            rotatedRect.left = (int)rectDst.left;
            rotatedRect.top = (int)rectDst.top;
            rotatedRect.right = (int)rectDst.right;
            rotatedRect.bottom = (int)rectDst.bottom;

            // The decoder is built on the path for this one region and released as soon as the
            // region is decoded.
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path, true);
            Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rotatedRect, options);
            bitmapRegionDecoder.recycle();

            // bitmapMatrix applies the inverse of rectMatrix's turn or flip, with filtering on; a
            // null decode result is returned as is.
            if (bitmap != null && needsReorientation)
            {
                Bitmap bitmapOriented = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),bitmapMatrix,true);

                bitmap.recycle();

                return bitmapOriented;
            }

            return bitmap;
        }
    }
}
