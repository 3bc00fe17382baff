/*
 * Provides a live wallpaper service: createRenderer gives the base service a new IsolatedRenderer,
 * and each engine turns on touch, accelerometer and forced emulated scrolling after the base
 * engine's setup.
 */
package valrarix.photospherewp_free;

import android.view.SurfaceHolder;

import valrarix._engine30.BaseWallpaperService;

public final class WallpaperService extends BaseWallpaperService<IsolatedRenderer> 
{
	@Override
	protected IsolatedRenderer createRenderer()
	{
		return new IsolatedRenderer();
	}
	
	@Override
	public Engine onCreateEngine() 
	{
		return new WallpaperEngine();
	}
	
	private final class WallpaperEngine extends BaseWallpaperEngine
	{
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) 
        {
            // The base setup runs first, and the input flags are set after it.
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            setAccelerometerEventsEnabled(true);
            setForceEmulatedScrolling(true);
        }
	}
}
