/*
 * Loads a user-chosen panorama on a background thread, caches it for later rendering and records
 * its geometry in shared preferences. loadPhotosphereLargeImage claims the single in-progress slot
 * and starts a LoaderThread. The thread resolves the Uri through the content resolver into a
 * resolver stream, a URL or a file path. It then writes either a tiled PhotosphereLargeImage cache
 * or one downsized bitmap through TextureManager, and on success commits the cache name and six
 * pixel values. After the load, the thread polls the TaskListener's onLoadComplete until it
 * returns true or destroy() asks it to stop, and only then frees the slot.
 */
package valrarix.photospherewp_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import valrarix._engine30.AppContext;
import valrarix._engine30.LargeImage;
import valrarix._engine30.SysLog;
import valrarix._engine30.TextureManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class PhotosphereLargeImageLoader
{
    /**
     * Callbacks read under the loader's lock each time they are used, so a listener set or cleared
     * mid-load takes effect at once.
     */
    public static interface TaskListener
    {
        /**
         * Receives the value from the tiled-cache progress callback, so only full-size loads
         * report progress.
         */
        public void onLoadProgress(final float fraction);
        /**
         * Polled in a tight loop once the load ends; returning false means it is asked again at
         * once, and returning true frees the loader for another load.
         */
        public boolean onLoadComplete();
    }

    /**
     * Byte budget handed to TextureManager for the downsized decode: 3 * 1024 * 1024 = 3,145,728
     * bytes.
     */
    private final static int MAX_TEXTURE_SIZE_BYTES = 3 * 1024 * 1024;
    private LoaderThread loaderThread = null;
    /**
     * Guarded by this object's monitor; set when a load is claimed and cleared only at the end of
     * LoaderThread.run.
     */
    private boolean loadInProgress = false;
    private TaskListener listener = null;
    private final Context context;
    
    public PhotosphereLargeImageLoader(Context context)
    {
        this.context = context;
    }
    
    /**
     * Synchronized on the same monitor the loader thread reads under; a null listener leaves
     * progress unreported and completion pending.
     */
    public synchronized void setTaskListener(TaskListener listener)
    {
    	this.listener = listener;
    }
    
    /**
     * The check and set of loadInProgress happen together under the lock, so of two concurrent
     * callers only one gets true and starts a thread; the other returns false and changes nothing.
     */
    public boolean loadPhotosphereLargeImage(Uri selectedImageUri, boolean loadSmallImage)
    {
    	boolean canStart = false;
    	synchronized(this)
    	{
    		if (!loadInProgress)
    		{
    			loadInProgress = true;
    			canStart = true;
    		}
    	}
    	if (canStart)
		{
			loaderThread = new LoaderThread();
	    	loaderThread.loadPhotosphereLargeImage(selectedImageUri, loadSmallImage);
		}
    	
    	return canStart;
    }
    
    /**
     * Panorama pixel geometry scaled to the decoded bitmap, plus flags telling whether that bitmap
     * spans the full panorama on each axis.
     */
    private class ParseResults
    {
    	public boolean fullWidth;
    	public boolean fullHeight;
    	public int croppedAreaHeightPixels;
    	public int croppedAreaWidthPixels;
    	public int fullPanoHeightPixels;
    	public int fullPanoWidthPixels;
    	public int croppedAreaTopPixels;
    	public int croppedAreaLeftPixels;
    }
    
    /**
     * One-shot thread: start() is called from loadPhotosphereLargeImage, so each load needs a
     * fresh instance.
     */
    private class LoaderThread extends Thread
    {
    	/**
    	 * Written by shutdown() and read by the waiting loop, both under this thread object's
    	 * monitor.
    	 */
    	private boolean requestShutdown = false;
    	private Uri selectedImageUri = null;
    	private boolean loadSmallImage = false;
    	
    	public LoaderThread()
    	{
    		setName(this.getClass().toString());
    		setPriority(NORM_PRIORITY);
    	}
    	
    	public void loadPhotosphereLargeImage(Uri selectedImageUri, boolean loadSmallImage)
    	{
    		synchronized(this)
    		{
    			this.selectedImageUri = selectedImageUri;
    			this.loadSmallImage = loadSmallImage;
    		}
    		start();
    	}
    	
    	public synchronized void shutdown()
    	{
    		requestShutdown = true;
    	}
    	
    	@Override
    	public void run()
    	{
    		// validUri marks a source read through the resolver or a URL; a non-empty origPath
    		// marks a plain file path. If neither is set, no load is attempted.
    		boolean validUri = false;
			String origPath = "";
			
    		// Extract path from Uri
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
			
			// Asks for the file path and display name; a null cursor means the resolver has no row
			// for this Uri.
			Cursor cursor = AppContext.getContext().getContentResolver().query(selectedImageUri, proj, null, null, null);
			
			try
			{
				if (cursor != null) 
				{
					// Index of the file path column
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					
					// The result is not checked: with an empty cursor, getString throws, the catch
					// below swallows it, and both flags stay unset.
					cursor.moveToFirst();
					
					String contentUriHost = selectedImageUri.getHost();
					boolean isContentURI = false;
					
					// On API 17 and lower only Gallery3D content URIs count as content; any other
					// URI on those versions is read by its DATA path. Later versions treat every
					// content scheme as content.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						if (TextUtils.equals(selectedImageUri.getScheme(), "content") && (contentUriHost.contains("gallery3d") && contentUriHost.contains("android")))
							isContentURI = true;
					}
					else
					{
						if (TextUtils.equals(selectedImageUri.getScheme(), "content"))
							isContentURI = true;
					}
					
					// Content URIs are later opened through the resolver; everything else uses the
					// DATA column as a file path.
					if (isContentURI)
					{
						if (cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME) != -1)
							validUri = true;
					}
					else
						origPath = cursor.getString(column_index);
				}
				else if (selectedImageUri != null && selectedImageUri.toString().length() > 0)
				{
					// No resolver row: any non-empty Uri is tried directly, later opened as a
					// java.net.URL.
					validUri = true;
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Closed in finally so the cursor is released even when a column lookup throws.
				if (cursor != null)
					cursor.close();
			}
			
			// When this is false, no error toast appears and no preference changes; the thread
			// goes straight to the completion loop.
			if (!TextUtils.isEmpty(origPath) || validUri)
			{
				SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, VersionDefinition.SHARED_PREFS_MODE);
				
				String oldFilename = prefs.getString("pref_customimage", "");
				// Example: a stored name of "" or "pref_customimage" gives
				// "pref_customimage_cstalt", and a stored "pref_customimage_cstalt" gives
				// "pref_customimage".
				String filename = "pref_customimage";
				
				// Alternate between two cache names so the new image never overwrites the one in use
				if (!oldFilename.contains("_cstalt"))
					filename += "_cstalt";
				
				// Both the tiled cache and a single-bitmap file may exist under the target name
				// from an earlier load of the other size, so both are cleared. On failure the
				// previous name stays stored, and its cache is untouched.
				PhotosphereLargeImage staleImage = new PhotosphereLargeImage(filename);
				staleImage.deleteCache();
				AppContext.getContext().deleteFile(filename);
				
				LargeImage.OnCacheProgressUpdatedListener listener = new LargeImage.OnCacheProgressUpdatedListener()
				{	
					@Override
					public void onCacheProgressUpdated(final float percentage)
					{
						TaskListener listener = null;
						synchronized(PhotosphereLargeImageLoader.this)
						{
							listener = PhotosphereLargeImageLoader.this.listener;
						}
						
						if (listener != null)
							listener.onLoadProgress(percentage);
					}
				};
				// Stays null on the downsized paths; that later decides which object supplies the
				// saved geometry.
				PhotosphereLargeImage largeImage;
				
				if (validUri)
				{
					boolean cacheCopied = false;
					try
					{
						ParseResults parseResults = null;
						String uriHost = selectedImageUri.getHost();
						boolean isContentURI = false;
						
						// Repeats the content test from the query; here it chooses between
						// resolver streams and URL access.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
						{
							if (TextUtils.equals(selectedImageUri.getScheme(), "content") && (uriHost.contains("gallery3d") && uriHost.contains("android")))
								isContentURI = true;
						}
						else
						{
							if (TextUtils.equals(selectedImageUri.getScheme(), "content"))
								isContentURI = true;
						}
						
						if (isContentURI)
						{
							Bitmap b = null;

							if (!loadSmallImage)
							{
								// Full-size path: PhotosphereLargeImage reads the source and
								// writes its tiled cache, reporting progress; its getters later
								// supply the geometry.
								largeImage = new PhotosphereLargeImage(filename);
								try
								{
									largeImage.setFixedDimensions(2, 4);
									largeImage.setContentDataSource(context, selectedImageUri);
									
									cacheCopied = largeImage.cacheImage(listener);
								}
								catch (Exception e)
								{
									cacheCopied = false;
								}
							}
							else
							{
								largeImage = null;
								
								Metadata metadata = null;
								
								int width;
								int height;
								
								try
								{
									// The content is opened twice, once for metadata and once for
									// the decode inside TextureManager.
									AssetFileDescriptor fd = AppContext.getContext().getContentResolver().openAssetFileDescriptor(selectedImageUri, "r");
									
									if (fd != null)
									{
										try
										{
											// A metadata read error here fails the whole load,
											// unlike the file-path branch, which ignores it.
											metadata = ImageMetadataReader.readMetadata(fd.createInputStream());
										}
										finally
										{
											fd.close();
										}
									}
									
									// Requests a collection before the large decode so the
									// allocation is more likely to fit.
									System.gc();
									
									b = TextureManager.getSizedArbitraryBitmapFromContent(context, selectedImageUri, MAX_TEXTURE_SIZE_BYTES);
									
									// A null bitmap throws here, and the catch turns it into a
									// failed load.
									width = b.getWidth();
									height = b.getHeight();
									
									// Created only after every step succeeds, so a null value
									// marks an earlier failure.
									parseResults =  new ParseResults();
								}
								catch (Exception e)
								{
									cacheCopied = false;
									parseResults = null;
									b = null;
									width = 0;
									height = 0;
								}
	
								if (b != null)
								{		
									try
									{
										// Fills parseResults from XMP, or falls back to the
										// bitmap's own size; the flags it sets decide the padding
										// below.
										parseMetadata(metadata, width, height, parseResults);
										
										// Apply margin of black to left/top to avoid texture pixel overlap seams between bands
										b = addBorderIfNeeded(b, parseResults.fullWidth, parseResults.fullHeight);
										
										System.gc();
										
										// Writes the single bitmap under the alternating cache
										// name; false or an exception marks failure.
										cacheCopied = TextureManager.copyBitmapToCache(context, b, filename, false);
									}
									catch (Exception e1)
									{
										cacheCopied = false;
									}
								}
								else
									cacheCopied = false;
							}
						}
						else
						{
							Bitmap b = null;

							if (!loadSmallImage)
							{
								largeImage = new PhotosphereLargeImage(filename);
								try
								{
									largeImage.setFixedDimensions(2, 4);
									largeImage.setUriDataSource(selectedImageUri);
									
									cacheCopied = largeImage.cacheImage(listener);
								}
								catch (Exception e)
								{
									cacheCopied = false;
								}
							}
							else
							{
								largeImage = null;
								
								Metadata metadata = null;
								
								int width;
								int height;
								
								try
								{
									// Non-content sources are opened as a java.net.URL, so only
									// schemes URL supports, such as http, https or file, can load.
									InputStream inputStream = new URL(selectedImageUri.toString()).openStream();
									try
									{
										metadata = ImageMetadataReader.readMetadata(inputStream);
									}
									finally
									{
										inputStream.close();
									}
									
									System.gc();
									
									b = TextureManager.getSizedArbitraryBitmapFromUri(selectedImageUri, MAX_TEXTURE_SIZE_BYTES);
									
									width = b.getWidth();
									height = b.getHeight();
									
									parseResults =  new ParseResults();
								}
								catch (Exception e)
								{
									cacheCopied = false;
									parseResults = null;
									b = null;
									width = 0;
									height = 0;
								}
								
								if (b != null)
								{		
									try
									{
										parseMetadata(metadata, width, height, parseResults);
										
										// Apply margin of black to left/top to avoid texture pixel overlap seams between bands
										b = addBorderIfNeeded(b, parseResults.fullWidth, parseResults.fullHeight);
										
										System.gc();
										
										cacheCopied = TextureManager.copyBitmapToCache(context, b, filename, false);
									}
									catch (Exception e1)
									{
										cacheCopied = false;
									}
								}
								else
									cacheCopied = false;
							}
						}
						
						// commit() is synchronous, so the new name and geometry are stored before
						// the thread starts polling onLoadComplete.
						if (cacheCopied)
						{
							final SharedPreferences.Editor e = prefs.edit();
							
							e.putString("pref_customimage", filename);
							e.putBoolean("pref_customimage_islarge", !loadSmallImage);
							
							// Full loads save the tiled image's own geometry; downsized loads save
							// values already scaled to the cached bitmap.
							if (largeImage != null)
							{
								e.putInt("pref_croppedareaimageheightpixels", largeImage.getCroppedAreaHeightPixels());
								e.putInt("pref_croppedareaimagewidthpixels", largeImage.getCroppedAreaWidthPixels());
								e.putInt("pref_fullpanoheightpixels", largeImage.getFullPanoHeightPixels());
								e.putInt("pref_fullpanowidthpixels", largeImage.getFullPanoWidthPixels());
								e.putInt("pref_croppedareatoppixels", largeImage.getCroppedAreaTopPixels());
								e.putInt("pref_croppedarealeftpixels", largeImage.getCroppedAreaLeftPixels());
							}
							else if (parseResults != null)
							{
								e.putInt("pref_croppedareaimageheightpixels", parseResults.croppedAreaHeightPixels);
								e.putInt("pref_croppedareaimagewidthpixels", parseResults.croppedAreaWidthPixels);
								e.putInt("pref_fullpanoheightpixels", parseResults.fullPanoHeightPixels);
								e.putInt("pref_fullpanowidthpixels", parseResults.fullPanoWidthPixels);
								e.putInt("pref_croppedareatoppixels", parseResults.croppedAreaTopPixels);
								e.putInt("pref_croppedarealeftpixels", parseResults.croppedAreaLeftPixels);
							}
		
							e.commit();
						}
						else
						{
					        // A Toast needs a Looper thread, so it is posted to the main looper
					        // rather than shown from this loader thread.
					        Handler handler = new Handler(context.getMainLooper());
					        handler.post(new Runnable()
					        {
					        	public void run()
					        	{
					        		Toast msg = Toast.makeText(context,R.string.error_custom_image, Toast.LENGTH_LONG);
					        		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
					        		msg.show();
					            }
					        });
						}
					}
					catch (Exception e)
					{
			        	// Exceptions outside the inner handlers end up here, with neither a toast
			        	// nor a preference change.
			        	SysLog.writeD("ERROR: Problem getting image result!");
			        	e.printStackTrace();
					}
				}
				else
				{
					// File-path source, chosen when the resolver returned a DATA path.
					boolean cacheCopied = true;
					largeImage = null;
					
					ParseResults parseResults = null;
					
					if (loadSmallImage)
					{
						File file = new File(origPath);
						Metadata metadata = null;
						
						try
						{
							// Metadata errors are ignored, so the image still loads as a plain
							// image with full-bitmap geometry.
							metadata = ImageMetadataReader.readMetadata(file);
						}
						catch (Exception e1)
						{
						}
						
						int width;
						int height;
						
						System.gc();
						
						Bitmap b = TextureManager.getSizedArbitraryBitmap(origPath, MAX_TEXTURE_SIZE_BYTES);
						
						// A file that cannot be decoded fails the load like the other sources
						if (b != null)
						{
							width = b.getWidth();
							height = b.getHeight();
							
							parseResults = new ParseResults();
							
							parseMetadata(metadata, width, height, parseResults);
							// Apply margin of black to left/top to avoid texture pixel overlap seams between bands
							b = addBorderIfNeeded(b, parseResults.fullWidth, parseResults.fullHeight);
							
							System.gc();
							
							cacheCopied = TextureManager.copyBitmapToCache(context, b, filename, false);
						}
						else
							cacheCopied = false;
					}
					else
					{
						// Unlike the resolver and URL branches, exceptions from these calls are
						// not caught here.
						largeImage = new PhotosphereLargeImage(filename);
						largeImage.setFixedDimensions(2, 4);
						largeImage.setPathDataSource(origPath);
						
						cacheCopied = largeImage.cacheImage(listener);
					}
					
					if (cacheCopied)
					{
						final SharedPreferences.Editor e = prefs.edit();
					
						e.putString("pref_customimage", filename);
						e.putBoolean("pref_customimage_islarge", !loadSmallImage);
						
						if (largeImage != null)
						{
							e.putInt("pref_croppedareaimageheightpixels", largeImage.getCroppedAreaHeightPixels());
							e.putInt("pref_croppedareaimagewidthpixels", largeImage.getCroppedAreaWidthPixels());
							e.putInt("pref_fullpanoheightpixels", largeImage.getFullPanoHeightPixels());
							e.putInt("pref_fullpanowidthpixels", largeImage.getFullPanoWidthPixels());
							e.putInt("pref_croppedareatoppixels", largeImage.getCroppedAreaTopPixels());
							e.putInt("pref_croppedarealeftpixels", largeImage.getCroppedAreaLeftPixels());
						}
						else if (parseResults != null)
						{
							e.putInt("pref_croppedareaimageheightpixels", parseResults.croppedAreaHeightPixels);
							e.putInt("pref_croppedareaimagewidthpixels", parseResults.croppedAreaWidthPixels);
							e.putInt("pref_fullpanoheightpixels", parseResults.fullPanoHeightPixels);
							e.putInt("pref_fullpanowidthpixels", parseResults.fullPanoWidthPixels);
							e.putInt("pref_croppedareatoppixels", parseResults.croppedAreaTopPixels);
							e.putInt("pref_croppedarealeftpixels", parseResults.croppedAreaLeftPixels);
						}
						
						e.commit();
					}
					else
					{
				        Handler handler = new Handler(context.getMainLooper());
				        handler.post(new Runnable()
				        {
				        	public void run()
				        	{
				        		Toast msg = Toast.makeText(context,R.string.error_custom_image, Toast.LENGTH_LONG);
				        		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				        		msg.show();
				            }
				        });
					}
				}
			}
			
			// The load is finished at this point, but loadInProgress stays true until a listener
			// returns true from onLoadComplete or destroy() requests shutdown. The loop polls
			// continuously, so later calls to loadPhotosphereLargeImage are refused until then.
			boolean done = false;
			
			// Wait until a listener accepts the completion or shutdown is requested
			do
			{
	    		TaskListener listener = null;
	    		// Locks are taken in the order thread, then loader; no code in this class takes
	    		// them in reverse.
	    		synchronized(this)
	    		{
	    			// The listener is guarded by the loader, as in setTaskListener
	    			synchronized(PhotosphereLargeImageLoader.this)
	    			{
	    				listener = PhotosphereLargeImageLoader.this.listener;
	    			}
	    			// Read under the same monitor shutdown() writes under.
	    			done = requestShutdown;
	    		}
				
	    		// Once shutdown is seen, the listener is not asked again.
	    		if (!done)
	    		{
	    			if (listener != null)
		    		{
		    			if (listener.onLoadComplete())
		    				done = true;
		    		}
	    		}
			} while(!done);
			
    		// Frees the slot, so the next loadPhotosphereLargeImage call can start a new thread.
    		synchronized(PhotosphereLargeImageLoader.this)
    		{
    			loadInProgress = false;
    		}
    	}
    	
    	protected void parseMetadata(Metadata metadata, int width, int height, ParseResults parseResults)
    	{
    		// Counts only values that parse as integers, so one malformed value forces the
    		// fallback below.
    		int setPropertiesCount = 0;
    		int croppedAreaHeightPixels = 0;
    		int croppedAreaWidthPixels = 0;
    		int fullPanoHeightPixels = 0;
    		int fullPanoWidthPixels = 0;
    		int croppedAreaTopPixels = 0;
    		int croppedAreaLeftPixels = 0;
    		
    		parseResults.fullHeight = true;
    		parseResults.fullWidth = true;
    		
    		if (metadata != null)
    		{
		    	XmpDirectory xmpDirectory = metadata.getDirectory(XmpDirectory.class);
		    	
		    	if (xmpDirectory != null)
		    	{
		    		Map<String, String> xmpProperties = xmpDirectory.getXmpProperties();
		    		
		    		if (xmpProperties != null)
		    		{
			    		for (Map.Entry<String, String> entry: xmpProperties.entrySet())
			    		{
			    			if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageHeightPixels"))
			    			{
			    				try
			    				{
			    					croppedAreaHeightPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    			else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaImageWidthPixels"))
			    			{
			    				try
			    				{
			    					croppedAreaWidthPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    			else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoHeightPixels"))
			    			{
			    				try
			    				{
			    					fullPanoHeightPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    			else if (TextUtils.equals(entry.getKey(), "GPano:FullPanoWidthPixels"))
			    			{
			    				try
			    				{
			    					fullPanoWidthPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    			else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaTopPixels"))
			    			{
			    				try
			    				{
			    					croppedAreaTopPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    			else if (TextUtils.equals(entry.getKey(), "GPano:CroppedAreaLeftPixels"))
			    			{
			    				try
			    				{
			    					croppedAreaLeftPixels = Integer.parseInt(entry.getValue());
			    					setPropertiesCount++;
			    				}
			    				catch(Exception e)
			    				{
			    					
			    				}
			    			}
			    		}
		    		}
		    	}
    		}
    		
    		// Fallback example: a 4000x2000 bitmap without all six values gets cropped = full =
    		// 4000x2000 with zero offsets, and both full flags stay true.
    		if (setPropertiesCount != 6)
    		{
    			croppedAreaHeightPixels = height;
		    	croppedAreaWidthPixels = width;
		    	fullPanoHeightPixels = height;
		    	fullPanoWidthPixels= width;
		    	croppedAreaTopPixels = 0;
		    	croppedAreaLeftPixels = 0;
    		}
    		else if (width != 0 && height != 0)
		    {
		    	// Scale the panorama values to the size of the loaded bitmap
		    	float croppedHeightRatio = (float)croppedAreaHeightPixels / height;
		    	// Each axis is scaled on its own, so a bitmap downsized by different factors
		    	// horizontally and vertically still maps back correctly.
		    	float croppedWidthRatio = (float)croppedAreaWidthPixels / width;
		    	
		    	// Example: cropped height 4000 on a 2000-pixel bitmap gives ratio 2.0, so full
		    	// height 8000 becomes 4000 and top 2000 becomes 1000. A ratio of 1 needs no
		    	// change, and 0 is skipped to avoid dividing by zero.
		    	if (croppedHeightRatio != 1.0f && croppedHeightRatio != 0.0f)
		    	{
		    		croppedAreaHeightPixels = height;
		    		fullPanoHeightPixels = (int)(fullPanoHeightPixels / croppedHeightRatio);
		    		croppedAreaTopPixels = (int)(croppedAreaTopPixels / croppedHeightRatio);
		    	}
		    	
		    	if (croppedWidthRatio != 1.0f && croppedWidthRatio != 0.0f)
		    	{
		    		croppedAreaWidthPixels = width;
		    		fullPanoWidthPixels = (int)(fullPanoWidthPixels / croppedWidthRatio);
		    		croppedAreaLeftPixels = (int)(croppedAreaLeftPixels / croppedWidthRatio);
		    	}
		    }
    		
    		// Example: cropped height 2000 against full height 4000 clears fullHeight, which makes
    		// addBorderIfNeeded add a vertical margin.
    		if (fullPanoHeightPixels != croppedAreaHeightPixels)
    			parseResults.fullHeight = false;
    		
    		if (fullPanoWidthPixels != croppedAreaWidthPixels)
    			parseResults.fullWidth = false;
    		
    		parseResults.croppedAreaHeightPixels = croppedAreaHeightPixels;
    		parseResults.croppedAreaWidthPixels = croppedAreaWidthPixels;
    		parseResults.fullPanoHeightPixels = fullPanoHeightPixels;
    		parseResults.fullPanoWidthPixels = fullPanoWidthPixels;
    		parseResults.croppedAreaTopPixels = croppedAreaTopPixels;
    		parseResults.croppedAreaLeftPixels = croppedAreaLeftPixels;
    	}
    	
    	/**
    	 * Returns the input unchanged when both axes are full and both sizes are even; otherwise
    	 * it returns a new black-backed bitmap and recycles the input.
    	 */
    	protected Bitmap addBorderIfNeeded(Bitmap bitmap, boolean fullWidth, boolean fullHeight)
    	{
    		// Apply margin of black to left/top to avoid texture pixel overlap seams between bands
	    	if (!fullWidth || !fullHeight || bitmap.getWidth() % 2 != 0 || bitmap.getHeight() % 2 != 0)
	 		{
	    		int oldWidth = bitmap.getWidth();
	    		int oldHeight = bitmap.getHeight();
	    		
	    		int width = oldWidth;
	    		int height = oldHeight;
	    		
	    		int topAdj = 0;
	    		int leftAdj = 0;
	    		
	    		// A partial axis gains two pixels with the image offset by one. Example: width
	    		// 1000 becomes 1002, with the image in columns 1 to 1000 and black columns 0 and
	    		// 1001.
	    		if (!fullWidth)
	    		{
	    			width += 2;
	    			leftAdj = 1;
	    		}
	    		
	    		// Forces an even size. Example: a full-width 1001 drops to 1000, cutting off the
	    		// last column; a partial-width 1001 becomes 1003, then 1002, leaving black only on
	    		// the left.
	    		if (width % 2 != 0)
	    			width--;
	    		
	    		if (!fullHeight)
	    		{
	    			height += 2;
	    			topAdj = 1;
	    		}
	    		
	    		if (height % 2 != 0)
	    			height--;
	    		
		    	// Always ARGB_8888, whatever the source's config.
		    	Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    	
		    	Canvas canvas = new Canvas(newBitmap);
		    	Paint paint = new Paint();
		    	paint.setStyle(Paint.Style.FILL);
		    	paint.setColor(Color.BLACK);
		    	// Filled black first so every pixel the source does not cover becomes part of the
		    	// margin.
		    	canvas.drawRect(0, 0, width, height, paint);
		    	canvas.drawBitmap(bitmap, leftAdj, topAdj, paint);
		    	
		    	// The caller's bitmap is no longer usable after this, so callers reassign to the
		    	// returned one.
		    	bitmap.recycle();
		    	bitmap = newBitmap;
	 		}
	    	
	    	return bitmap;
    	}
    }
    
	/**
	 * Signals only the most recently started thread, and only through its completion loop, so a
	 * load already in progress still runs to its end. The listener is left in place.
	 */
	public void destroy()
	{
		LoaderThread loaderThread;
		synchronized(this)
		{
			loaderThread = this.loaderThread;
		}
		
		if (loaderThread != null)
			loaderThread.shutdown();
	}
}
