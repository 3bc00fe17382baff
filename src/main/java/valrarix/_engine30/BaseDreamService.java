/*
 * Runs a renderer full screen, on its own RendererThread, inside a daydream that takes no touches.
 * onAttachedToWindow builds the SurfaceView, the renderer and the thread. The surface callbacks
 * wrap the view's surface in an EGLSurfaceHolder and pass it to the thread, dreaming start and
 * stop resume and pause the thread, and detaching finishes it. The later surface callbacks use the
 * holder made in surfaceCreated.
 */
package valrarix._engine30;

import android.service.dreams.DreamService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A daydream that shows a renderer full screen through a RendererThread while dreaming.
 */
public abstract class BaseDreamService extends DreamService implements SurfaceHolder.Callback {

	protected BaseRenderer renderer = null;
	protected RendererThread rendererThread = null;
	private EGLUtil.EGLSurfaceHolder eglSurfaceHolder = null;

	protected abstract BaseRenderer createRenderer();

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come before createRenderer, because BaseRenderer's constructor takes its
		// context from AppContext.
		AppContext.setContext(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);

		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);

		renderer = createRenderer();
		rendererThread = new RendererThread(renderer);
		rendererThread.start();
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		rendererThread.onResume();
	}

	@Override
	public void onDreamingStopped() {
		rendererThread.onPause();
		super.onDreamingStopped();
	}

	@Override
	public void onDetachedFromWindow() {
		rendererThread.finish();
		super.onDetachedFromWindow();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		eglSurfaceHolder.setSize(width, height);
		// The thread gets the holder once it has a size, here and again on every later size
		// change.
		rendererThread.onSurfaceCurrent(eglSurfaceHolder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// no size: the render thread makes nothing of it again
		eglSurfaceHolder.setSize(0, 0);
		rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
	}
}
