package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a Camera
 */
@SuppressLint("NewApi")
public class HardwareCameraManager
{
	/**
	 * Used to report the result of a picture being taken
	 */
	public interface HardwareCameraListener
	{
		/**
		 * Called when a picture has been taken
		 * @param bitmap Bitmap containing the taken Picture
		 * @param previewWidth Width of the camera preview that the picture is based on
		 * @param previewHeight Height of the camera preview that the picture is based on
		 */
		public void onPictureTaken(Bitmap bitmap, int previewWidth, int previewHeight);
	}
	
	private final Context context;            // Context for querying the system about the camera and display
	private final boolean hasCamera;          // If there is a camera on the device
	private int cameraIndex = 0;              // Which camera to open if there are multiple cameras 
	private boolean isLandscape = true;       // Whether the preview should be displayed in landscape
	private boolean enabled = true;           // If the Manager is enabled.  Disabling will shut down the Camera but enabling will not start it.
	
	private boolean captureCameraEnabled = false;        // TRUE if the camera is currently enabled
	private boolean desiredCaptureCameraEnabled = false; // TRUE if camera should be enabled
	private Camera captureCamera = null;                 // The hardware Camera object
	private int captureCameraID = -1;                    // Index for which camera was opened
	private int captureSurfaceTextureID = -1;            // Texture ID the hardware uses
	private SurfaceTexture captureSurfaceTexture = null; // SurfaceTexture for displaying the camera preview
	private final Matrix4 captureTextureMatrix = new Matrix4(); // Transformation matrix to use the Preview texture
	private boolean captureSurfaceTextureImageAvailable = false; // TRUE if there is a valid preview image
	private boolean captureSurfaceTextureImageUpdated = false;   // TRUE if updateTexImage() hasn't been called yet
	private int captureCameraRotation = 0;        // Display rotation the camera orientation was last set for
	private int captureCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT; // Direction the camera faces (front or back)
	private boolean captureCameraLandscape = false;      // TRUE if the preview was last set up for landscape
	private int captureCameraPreviewImageWidth = 0;      // Width of captured preview image
	private int captureCameraPreviewImageHeight = 0;     // Height of captured preview image
	private boolean canZoom = false;                     // TRUE if the camera can zoom at all 
	private boolean canSmoothZoom = false;               // TRUE if the camera can smoothly zoom
	private boolean isZooming = false;                   // TRUE if the camera is currently zooming
	private int maxZoom = 0;                             // Maximum Zoom level the camera supports (can be more than 1)
	private int currentZoom = 0;                         // The camera's current zoom level
	private int desiredZoom = 0;                         // Desired camera zoom level
	private boolean captureCameraPictureInProgress = false;  // TRUE if a picture callback is in progress
	private boolean limitCameraPictureSize = true;           // If we should try to limit picture size to MAX_TEXTURE_SIZE
	
	private final Matrix4 portraitTransform = new Matrix4();  // Transform to use for portrait orientations
	private final Matrix4 landscapeTransform = new Matrix4(); // Transform to use for landscape orientations
	
	private HardwareCameraListener listener = null;      // Listener that will receive pictures after they are taken
	
	/**
	 * Constructor using the App context
	 */
	public HardwareCameraManager()
	{
		this( AppContext.getContext() );
	}
	
	/**
	 * Constructor using the specified context
	 * @param context Context to use for querying the system about the camera.
	 */
	public HardwareCameraManager( Context context )
	{
		this.context = context;
		hasCamera = hasCamera( this.context );
		
		portraitTransform.setIdentity();
		portraitTransform.translate( 1.0f, 0.0f, 0.0f );
		portraitTransform.scale( -1.0f, 1.0f, 1.0f );
		
		landscapeTransform.setIdentity();
		landscapeTransform.translate( 0.0f, 1.0f, 0.0f );
		landscapeTransform.scale( 1.0f, -1.0f, 1.0f );
		
		// Runs after the fields are set, but the instance is never returned below SDK 14.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			throw new RuntimeException( "HardwareCameraManager is not compatible with Android SDKs lower than 14!" );
		}
	}
	
	public static boolean hasCamera( Context context )
	{
		boolean retVal = true;
		// FEATURE_CAMERA describes a back-facing camera. When it is absent, opening camera 0 is
		// tried so that front-only devices still count.
		if ( !context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA ) )
		{
			retVal = false;
			try
			{
				Camera testCamera = Camera.open( 0 );
				if ( testCamera != null )
				{
					testCamera.release();
					retVal = true;
				}
			}
			catch( Exception ex )
			{
				// nothing to do
			}
		}
		return( retVal );
	}
	
	static public List<Camera.CameraInfo> getCameraInfo()
	{
		final int cameraCount = Camera.getNumberOfCameras();
		List<Camera.CameraInfo> retVal = new ArrayList<Camera.CameraInfo>();
		for ( int i = 0; i < cameraCount; ++i )
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo( i, cameraInfo );
			retVal.add( cameraInfo );
		}
		return( retVal );
	}
	
	
	public void setCameraIndex( int newCameraIndex )
	{
		cameraIndex = newCameraIndex;
	}
	
	public void setIsLandscape( boolean isLandscape )
	{
		this.isLandscape = isLandscape;
	}
	
	/**
	 * Disabling closes the camera immediately. Re-enabling only allows later requests.
	 */
	public void setEnabled( boolean newEnabled )
	{
		enabled = newEnabled;
		if ( !enabled )
		{
			// The request goes too, or the next onUpdate would open the camera again
			desiredCaptureCameraEnabled = false;
			refreshCameraState( true );
		}
	}
	
	
	public void setHardwareCameraListener( HardwareCameraListener newListener )
	{
		listener = newListener;
	}
	
	public void setLimitCameraPictureSize( boolean newLimitCameraPictureSize )
	{
		limitCameraPictureSize = newLimitCameraPictureSize;
	}
	
	
	public boolean isEnabled()
	{
		return( enabled );
	}
	
	
	public boolean isCameraEnabled()
	{
		return( captureCameraEnabled );
	}
	
	
	public boolean isCameraPreviewImageAvailable()
	{
		// A camera can be open before its first frame arrives. Both conditions are needed before
		// the texture is bound.
		return( captureCameraEnabled && captureSurfaceTextureImageAvailable );
	}
	
	
	public boolean isCameraLandscape()
	{
		return( captureCameraLandscape );
	}
	
	
	public int getPreviewImageWidth()
	{
		return( captureCameraPreviewImageWidth );
	}
	
	
	public int getPreviewImageHeight()
	{
		return( captureCameraPreviewImageHeight );
	}
	
	
	public void onPause()
	{
		refreshCameraState( true );
	}
	
	
	public void onResume()
	{
		refreshCameraState( false );
	}
	
	
	/**
	 * Shares its lock with refreshCameraState and both listeners.
	 */
	public synchronized void onUpdate()
	{
		refreshCameraState( false );
		
		// Nothing is updated while a picture is being taken, so the preview texture is left alone
		// during capture.
		if ( captureCameraEnabled && captureCamera != null && !captureCameraPictureInProgress )
		{
			// The flag is set by frameListener on another thread. Both sides hold this manager's
			// lock. updateTexImage must run on the thread owning the GL context that created the
			// texture, so onUpdate belongs on that thread.
			if ( captureSurfaceTextureImageUpdated )
			{
				captureSurfaceTexture.updateTexImage();
				// getTransformMatrix overwrites the whole matrix. The orientation correction has
				// to be applied again after every read.
				captureSurfaceTexture.getTransformMatrix( captureTextureMatrix._m );
				
				// Correct the TextureMatrix for Portrait/Landscape
				if ( captureCameraLandscape )
				{
					Matrix4.matrixMultiply( captureTextureMatrix, landscapeTransform, captureTextureMatrix );
				}
				else
				{
					Matrix4.matrixMultiply( captureTextureMatrix, portraitTransform, captureTextureMatrix );
				}
				
				captureSurfaceTextureImageUpdated = false;
			}
			
			int rotation = Utility.getDisplayRotation( ( ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay() );
			// Display orientation is recomputed only when the display rotation or the landscape
			// setting has changed since the camera was last set up.
			if ( rotation != captureCameraRotation || isLandscape != captureCameraLandscape )
			{
				int degrees = 0;
				switch ( rotation )
				{
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
				}
                
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo( captureCameraID, info );
				int result = -1;
				if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
				{
					result = ( info.orientation + degrees ) % 360;
					result = ( 360 - result ) % 360;  // compensate the mirror
				}
				else
				{  // back-facing
					result = ( info.orientation - degrees + 360 ) % 360;
				}
				
				captureCameraRotation = rotation;
				captureCamera.setDisplayOrientation( result );
				Size previewSize = captureCamera.getParameters().getPreviewSize();
				captureCameraPreviewImageWidth = Math.max( previewSize.width, 0 );
				captureCameraPreviewImageHeight = Math.max( previewSize.height, 0 );
				
				captureCameraLandscape = isLandscape;
				
				// The matrix is refreshed here without a new frame, so the correction follows a
				// landscape change at once.
				captureSurfaceTexture.getTransformMatrix( captureTextureMatrix._m );
				
				// Correct the TextureMatrix for Portrait/Landscape
				if ( captureCameraLandscape )
				{
					Matrix4.matrixMultiply( captureTextureMatrix, landscapeTransform, captureTextureMatrix );
				}
				else
				{
					Matrix4.matrixMultiply( captureTextureMatrix, portraitTransform, captureTextureMatrix );
				}
			}
			
			// With smooth zoom only one move is started at a time. zoomListener drives it to
			// completion.
			if ( canZoom && desiredZoom != currentZoom )
			{
				if ( canSmoothZoom )
				{
					if ( !isZooming )
					{
						isZooming = true;
						captureCamera.startSmoothZoom( desiredZoom );
					}
				}
				else
				{
					currentZoom = desiredZoom;
					Camera.Parameters parameters = captureCamera.getParameters();
					parameters.setZoom( currentZoom );
					captureCamera.setParameters( parameters );
				}
			}
		}
	}
	
	
	public void onDestroy()
	{
		refreshCameraState( true );
	}
	
	
	public void precache( RenderManager rm )
	{
		rm.shaderManager.createProgram( HARDWARECAMERA_SHADER_KEY, "hardwarecamera_vs", "hardwarecamera_ps" );
	}
	
	
	public boolean bindPreviewAll( ShaderProgram prog )
	{
		return( bindPreviewAll( prog, 0 ) );
	}
	
	
	public boolean bindPreviewAll( ShaderProgram prog, int sample )
	{
		boolean retVal = false;
		if ( isCameraPreviewImageAvailable() )
		{
			prog.setSample( 54, sample );
			bindPreviewTexture();
			prog.setUniform( 53, captureTextureMatrix );
			retVal = true;
		}
		
		return( retVal );
	}
	
	
	public boolean bindPreviewTexture()
	{
		boolean retVal = false;
		if ( isCameraPreviewImageAvailable() )
		{
			GL20.gl.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, captureSurfaceTextureID );
			retVal = true;
		}
		return( retVal );
	}
	
	
	public void getPreviewTextureMatrix( Matrix4 previewTextureMatrix )
	{
		previewTextureMatrix.set( captureTextureMatrix );
	}
	
	
	public void enableCameraOrTakePicture()
	{
		// Acts as a single button. When closed it toggles the open request. When open and
		// requested it takes a picture. When open but not requested it re-requests.
		if ( !captureCameraPictureInProgress && enabled )
		{
			if ( captureCameraEnabled && captureCamera != null )
			{
				if ( desiredCaptureCameraEnabled )
				{
					captureCameraPictureInProgress = true;
					captureCamera.takePicture( null, null, pictureListener );
				}
				else
				{
					desiredCaptureCameraEnabled = true;
				}
			}
			else
			{
				// While the camera is closed, a second press before it opens, or after an open
				// failed, cancels the request.
				desiredCaptureCameraEnabled = !desiredCaptureCameraEnabled;
			}
		}
	}
	
	
	public void enableCamera()
	{
		if ( !captureCameraPictureInProgress && enabled )
		{
			desiredCaptureCameraEnabled = true;
		}
	}
	
	
	public void disableCamera()
	{
		if ( !captureCameraPictureInProgress && enabled )
		{
			desiredCaptureCameraEnabled = false;
		}
	}
	
	
	public void takePhoto()
	{
		// Ignored unless the camera is actually open and no picture is pending.
		if ( !captureCameraPictureInProgress && enabled && captureCameraEnabled && captureCamera != null )
		{
			captureCameraPictureInProgress = true;
			captureCamera.takePicture( null, null, pictureListener );
		}
	}
	
	
	public void zoomIn()
	{
		if ( captureCameraEnabled && canZoom && enabled )
		{
			// The level is clamped to 0..maxZoom. The camera changes only on the next onUpdate.
			desiredZoom = Utility.clamp( desiredZoom + 1, 0, maxZoom );
		}
	}
	
	
	public void zoomOut()
	{
		if ( captureCameraEnabled && canZoom && enabled )
		{
			desiredZoom = Utility.clamp( desiredZoom - 1, 0, maxZoom );
		}
	}
	
	
	private final static String HARDWARECAMERA_SHADER_KEY = "hardwarecamera";
	
	
	/**
	 * May run on any thread. It only raises flags for onUpdate to consume under the same lock.
	 */
	private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener()
	{
		public void onFrameAvailable( SurfaceTexture surfaceTexture )
		{
			synchronized ( HardwareCameraManager.this )
			{
				captureSurfaceTextureImageAvailable = true;
				captureSurfaceTextureImageUpdated = true;
			}
		}
	};
	
	
	private final PictureCallback pictureListener = new PictureCallback()
	{
		public void onPictureTaken( byte[] data, Camera camera )
		{
			if ( data != null && data.length > 0 )
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode fills outWidth/outHeight without allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray( data, 0, data.length, options );
		    		
		    		// Zero dimensions mean the data could not be parsed as an image.
		    		if ( options.outWidth != 0 && options.outHeight != 0 )
		    		{
		    			int sampleSize = 1;
		    			
		    			if ( limitCameraPictureSize )
		    			{
				    		// Check if the image is too big for a GL texture
			    			final int maxTextureSide = GL20.getTextureDimensionMax();
		    				if ( options.outWidth > options.outHeight )
		    				{
		    					// Doubles until the longer side fits a GL texture. Example: 4000
		    					// wide with a 2048 limit gives sample size 2, for 2000 wide.
		    					while ( ( options.outWidth / sampleSize ) > maxTextureSide )
		    					{
		    						sampleSize *= 2;
		    					}
		    				}
		    				else
		    				{
		    					while ( ( options.outHeight / sampleSize ) > maxTextureSide )
		    					{
		    						sampleSize *= 2;
		    					}
		    				}
		    				
		    				// Limit the picture to about one megapixel
			    			final int maxResolution = 1024 * 1024;
			    			// Then keeps doubling, as the decoder takes only powers of two, until
			    			// about 1048576 pixels. Example: 4000x3000 at 2 gives 2000*1500, over
			    			// the limit. At 4 it gives 1000*750, under.
			    			while ( ( ( options.outWidth / sampleSize ) * ( options.outHeight / sampleSize ) ) > maxResolution )
			    			{
								sampleSize *= 2;
			    			}
		    			}
		    			
		    			// Decode the file
						options.inJustDecodeBounds = false;
		    			options.inSampleSize = sampleSize;
		    			Bitmap cameraBitmap = BitmapFactory.decodeByteArray( data, 0, data.length, options );
		    			if ( cameraBitmap != null )
		    			{
		    				int originalWidth = 0;
		    				int originalHeight = 0;
		    				int finalWidth = 0;
		    				int finalHeight = 0;
		    				boolean swapWH = false;
		    				
		    				// Correct the aspect ratio for the drawn texture (deal with mirror and rotation)
		    				Matrix textureMatrix = new Matrix();
	    					originalWidth = cameraBitmap.getWidth();
	    					originalHeight = cameraBitmap.getHeight();
	    					finalWidth = originalWidth;
	    					finalHeight = originalHeight;
	    					textureMatrix.reset();
	    					// Unknown rotations take the ROTATION_0 path. In every portrait branch
	    					// width and height swap, e.g. a 1000x750 bitmap becomes 750x1000.
	    					switch ( captureCameraRotation )
		    				{
		    					default:
		    					case Surface.ROTATION_0:
		    						if ( captureCameraLandscape )
		    						{
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror (when facing front)
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								// Scale by -1 mirrors about x = 0. Translating by the
		    								// width brings the image back into 0..width.
		    								textureMatrix.postTranslate( originalWidth, 0 );
		    							}
		    						}
		    						else
		    						{
		    							swapWH = true;
		    							// Pattern: move the bitmap centre to the origin, rotate,
		    							// then move it to the centre of the final size. The front
		    							// camera then mirrors across the final width.
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							finalWidth = cameraBitmap.getHeight();
		    							finalHeight = cameraBitmap.getWidth();
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( -90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( finalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( 90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    							}
		    						}
		    						break;
		    					case Surface.ROTATION_90:
		    						if ( captureCameraLandscape )
		    						{
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror (when facing front)
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( originalWidth, 0 );
		    							}
		    						}
		    						else
		    						{
		    							swapWH = true;
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							finalWidth = cameraBitmap.getHeight();
		    							finalHeight = cameraBitmap.getWidth();
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( 90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( finalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( -90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    							}
		    						}
		    						break;
		    					case Surface.ROTATION_180:
		    						if ( captureCameraLandscape )
		    						{
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( 180 );
		    								textureMatrix.postTranslate( 0.5f * originalWidth, 0.5f * originalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( originalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( 180 );
		    								textureMatrix.postTranslate( 0.5f * originalWidth, 0.5f * originalHeight );
		    							}
		    						}
		    						else
		    						{
		    							swapWH = true;
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							finalWidth = cameraBitmap.getHeight();
		    							finalHeight = cameraBitmap.getWidth();
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( 90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( finalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( -90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    							}
		    						}
		    						break;
		    					case Surface.ROTATION_270:
		    						if ( captureCameraLandscape )
		    						{
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( 180 );
		    								textureMatrix.postTranslate( 0.5f * originalWidth, 0.5f * originalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( originalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( 180 );
		    								textureMatrix.postTranslate( 0.5f * originalWidth, 0.5f * originalHeight );
		    							}
		    						}
		    						else
		    						{
		    							swapWH = true;
		    							textureMatrix.postTranslate( -0.5f * originalWidth, -0.5f * originalHeight );
		    							finalWidth = cameraBitmap.getHeight();
		    							finalHeight = cameraBitmap.getWidth();
		    							if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		    							{
		    								// Mirror AND Rotate (when facing front)
		    								textureMatrix.postRotate( -90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    								textureMatrix.postScale( -1.0f, 1.0f );
		    								textureMatrix.postTranslate( finalWidth, 0 );
		    							}
		    							else
		    							{
		    								// Rotate (when facing back)
		    								textureMatrix.postRotate( 90 );
		    								textureMatrix.postTranslate( 0.5f * finalWidth, 0.5f * finalHeight );
		    							}
		    						}
		    						break;
		    				}
		    				
			    			// Create a Version of the Camera Image that has Alpha and has been modified to fix the Aspect Ratio
			    			Bitmap newBitmap = Bitmap.createBitmap( finalWidth, finalHeight, Bitmap.Config.ARGB_8888 );
							// The new bitmap keeps the source density, so scaled drawing treats
							// both alike.
							newBitmap.setDensity( cameraBitmap.getDensity() );
			    			// Draw the orientation corrected texture on the new Bitmap to add Alpha
			    			Canvas canvas = new Canvas( newBitmap );
			    			canvas.drawBitmap( cameraBitmap, textureMatrix, null );
			    			// The source is recycled only after it has been drawn into newBitmap.
			    			// newBitmap itself belongs to the listener.
			    			cameraBitmap.recycle();
			    			if ( listener != null )
			    			{
			    				// Preview dimensions are swapped along with the picture, so they
			    				// describe the same orientation.
			    				if ( swapWH )
			    				{
				    				listener.onPictureTaken( newBitmap, captureCameraPreviewImageHeight, captureCameraPreviewImageWidth );
			    				}
			    				else
			    				{
				    				listener.onPictureTaken( newBitmap, captureCameraPreviewImageWidth, captureCameraPreviewImageHeight );
			    				}
							}
		    			}
		    			else
		    			{
		    				SysLog.writeD( "BitmapFactory.decodeByteArray() returned null bitmap" );
		    			}
		    		}
		    		else
		    		{
	    				SysLog.writeD( "Bad picture dimensions [" + options.outWidth + ", " + options.outHeight + "]" );
		    		}
				}
				catch ( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			else
			{
				SysLog.writeD( "Picture data is empty!" );
			}
			
			// Clearing the desired state makes the next refreshCameraState close the camera. That
			// is also where captureCameraPictureInProgress is reset.
			desiredCaptureCameraEnabled = false;
		}
	};
	
	
	private final OnZoomChangeListener zoomListener = new OnZoomChangeListener()
	{
		public void onZoomChange( int zoomValue, boolean stopped, Camera camera )
		{
			synchronized( HardwareCameraManager.this )
			{
				// Callbacks from a camera that has since been released or replaced are ignored.
				if ( camera == captureCamera )
				{
					int lastZoom = currentZoom;
					currentZoom = zoomValue;
					if ( stopped )
					{
						// desiredZoom may have changed during the move. Smooth zoom keeps
						// restarting until it lands on it, and only then is isZooming cleared.
						if ( currentZoom != desiredZoom )
						{
							captureCamera.startSmoothZoom( desiredZoom );
						}
						else
						{
							isZooming = false;
						}
					}
					else
					{
						// Smooth zoom moving away from the target is stopped. Example: last 3, now
						// 4, desired 2. The "stopped" callback then restarts toward desiredZoom.
						if ( ( lastZoom > currentZoom && desiredZoom > currentZoom ) || ( lastZoom < currentZoom && desiredZoom < currentZoom ) )
						{
							captureCamera.stopSmoothZoom();
						}
					}
				}
			}
		}
	};
	
	
	// Opens or releases the camera so that it matches the desired state.
	// Synchronized on this manager.
	@SuppressWarnings( "deprecation" )
	private synchronized void refreshCameraState( boolean forceShutdown )
	{
		// Acts only when the camera must change: the desired state differs, a forced shutdown
		// finds it open, or the requested index differs from the opened one. While the camera is
		// closed captureCameraID is -1, so that last test holds whenever cameraIndex is not -1,
		// and each call reruns the disable branch, which only zeroes the zoom state again.
		if ( hasCamera && ( captureCameraEnabled != desiredCaptureCameraEnabled
															  || ( captureCameraEnabled && forceShutdown )
															  || ( captureCameraID != cameraIndex && !captureCameraPictureInProgress ) ) )
		{
			// Every open, reopen or close abandons a pending picture. This is also the only place
			// the in-progress flag is cleared after takePicture.
			captureCameraPictureInProgress = false;
			
			
			// A forced shutdown always closes, whatever the desired state is.
			if ( desiredCaptureCameraEnabled && !forceShutdown )
			{
				// Enable the Camera
				if ( captureCameraEnabled )
				{
					if ( captureCamera != null )
					{
						// Stop the current preview because we are going to re-open a camera
						captureCamera.stopPreview();
						captureCamera.release();
						captureCamera = null;
						captureCameraID = -1;
						
						destroyCaptureCameraTexture();
					}
					captureCameraEnabled = false;
				}
				
				int cameraCount = Camera.getNumberOfCameras();
				if ( cameraCount > 0 )
				{
					try
					{
						// An out-of-range index falls back to camera 0, which becomes cameraIndex so
						// that the camera opened is kept.
						if ( cameraIndex >= 0 && cameraIndex < cameraCount )
						{
							captureCameraID = cameraIndex;
						}
						else
						{
							captureCameraID = cameraIndex = 0;
						}
						
						// Get Rotation Information
						int rotation = Utility.getDisplayRotation( ( ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay() );
				        
				        int degrees = 0;
				        switch ( rotation )
				        {
				        case Surface.ROTATION_0: degrees = 0; break;
				        case Surface.ROTATION_90: degrees = 90; break;
				        case Surface.ROTATION_180: degrees = 180; break;
				        case Surface.ROTATION_270: degrees = 270; break;
				        }
				        
				        // Open camera
				        captureCamera = Camera.open( captureCameraID );
				        
				        Camera.CameraInfo info = new Camera.CameraInfo();
				        Camera.getCameraInfo( captureCameraID, info );
				        captureCameraFacing = info.facing;
				        int result = -1;
				        // Front: orientation 270 at 90 degrees gives (270+90)%360 = 0, then
				        // (360-0)%360 = 0. Orientation 270 at 0 degrees gives 270, then 90.
				        if ( captureCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
				        {
				            result = ( info.orientation + degrees ) % 360;
				            result = ( 360 - result ) % 360;  // compensate the mirror
				        }
				        else
				        {  // back-facing
				            // Back: orientation 90 at 0 degrees gives (90-0+360)%360 = 90. The
				            // +360 keeps the operand non-negative before %.
				            result = ( info.orientation - degrees + 360 ) % 360;
				        }
				        
				        captureCamera.setDisplayOrientation( result );
				        captureCameraRotation = rotation;
				        captureCameraLandscape = isLandscape;
				        
				        // Query camera parameters
						Camera.Parameters parameters = captureCamera.getParameters();
				        Size previewSize = parameters.getPreviewSize();
				        captureCameraPreviewImageWidth = Math.max( previewSize.width, 0 );
				        captureCameraPreviewImageHeight = Math.max( previewSize.height, 0 );
				        
				        canZoom = parameters.isZoomSupported();
				        canSmoothZoom = parameters.isSmoothZoomSupported();
				        maxZoom = parameters.getMaxZoom();
				        isZooming = false;
				        // Zoom always restarts at 0 for a newly opened camera. The desired level
				        // is reset too, so a stale request is not carried over.
				        currentZoom = 0;
				        desiredZoom = 0;
				        if ( canSmoothZoom )
				        {
							// The listener is registered only when smooth zoom exists. Without it
							// onUpdate sets the zoom directly.
							captureCamera.setZoomChangeListener( zoomListener );
				        }
				        
				        // Create and target SurfaceTexture
				        createCaptureCameraTexture();
						captureCamera.startPreview();
						captureCamera.setPreviewTexture( captureSurfaceTexture );
						captureCameraEnabled = true;
					}
					catch ( Exception ex )
					{
						ex.printStackTrace();
						// A camera opened before the failure is let go, so it is not held while
						// closed and the next try can open it again.
						if ( captureCamera != null )
						{
							captureCamera.release();
							captureCamera = null;
							captureCameraID = -1;
						}
						if ( captureSurfaceTexture != null )
						{
							destroyCaptureCameraTexture();
						}
					}
				}
			}
			else
			{
				// Disable the Camera
				if ( captureCamera != null )
				{
					captureCamera.stopPreview();
					captureCamera.release();
					captureCamera = null;
					captureCameraID = -1;
					
					destroyCaptureCameraTexture();
				}
				
				// Zoom state is cleared even when no camera was open, so zoomIn/zoomOut stay inert
				// until the next open.
				captureCameraEnabled = false;
				canZoom = false;
				canSmoothZoom = false;
				isZooming = false;
				currentZoom = 0;
				desiredZoom = 0;
			}
		}
	}
	
	
	private void createCaptureCameraTexture()
	{
		captureSurfaceTextureImageAvailable = false;
		captureSurfaceTextureImageUpdated = false;
		
		// Room for one GL texture name (4 bytes). Direct native-order storage is what the GL
		// bindings read from.
		ByteBuffer texturesByteBuffer = ByteBuffer.allocateDirect( 4 );
		texturesByteBuffer.order( ByteOrder.nativeOrder() );
		IntBuffer textures = texturesByteBuffer.asIntBuffer();
		GL20.gl.glGenTextures( 1, textures );
		captureSurfaceTextureID = textures.get( 0 );
		
		// SurfaceTexture needs an external OES texture. Such textures accept only CLAMP_TO_EDGE
		// wrapping.
		GL20.gl.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, captureSurfaceTextureID );
		GL20.gl.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GL20.gl.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GL20.gl.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GL20.gl.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		
		captureSurfaceTexture = new SurfaceTexture( captureSurfaceTextureID );
		// Frames arriving after this set the flags consumed by onUpdate.
		captureSurfaceTexture.setOnFrameAvailableListener( frameListener );
	}
	
	
	private void destroyCaptureCameraTexture()
	{
		// The SurfaceTexture is released before its GL texture is deleted. The ID becomes -1 so it
		// cannot be deleted twice.
		captureSurfaceTexture.release();
		captureSurfaceTexture = null;
		
		ByteBuffer texturesByteBuffer = ByteBuffer.allocateDirect( 4 );
		texturesByteBuffer.order( ByteOrder.nativeOrder() );
		IntBuffer textures = texturesByteBuffer.asIntBuffer();
		textures.put( captureSurfaceTextureID );
		textures.position( 0 );
		GL20.gl.glDeleteTextures( 1, textures );
		captureSurfaceTextureID = -1;
	}
}
