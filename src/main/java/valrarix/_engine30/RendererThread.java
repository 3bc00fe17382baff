package valrarix._engine30;

import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * OpenGL render thread. Use following calls to manage this thread.
 *  onResume() - Call when app is resumed or activity is resumed to allow rendering.
 *  onPause() - Call when app is paused or activity is paused to stop rendering.
 *  onSurfaceCurrent(eglSurfaceHolder) - Call to make a surface the pending render target.
 *  onSurfaceDestroyed(eglSurfaceHolder) - Call when a surface is destroyed.
 *  finish() - Call to stop the thread and wait for it to end.
 */
public final class RendererThread extends Thread {

	public static boolean enumerateEarly = false;

	private static final EGL10 egl = (EGL10) EGLContext.getEGL();
	private static final EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

	/**
	 * Information for creating an OpenGL ES 2.0 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int[] eglContextAttribs = {
		EGL_CONTEXT_CLIENT_VERSION, 2,
		EGL10.EGL_NONE
	};

	/**
	 * Renderer object, implements callbacks.
	 */
	private final BaseRenderer renderer;

	/**
	 * Allow Java code to wait() while paused or destroyed. Notified when resumed or finished.
	 */
	private boolean paused = true;
	private boolean finished = false;
	private final Object pauseLock = new Object();

	/**
	 * Lock for egl member variables.
	 */
	private final Object eglLock = new Object();

	/**
	 * EGL state.
	 */
	private EGLConfig eglConfig;
	private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContextCurrent = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContextPreviousValid = EGL10.EGL_NO_CONTEXT;
	private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;
	private final AtomicReference<EGLUtil.EGLSurfaceHolder> eglSurfaceHolderPending = new AtomicReference<EGLUtil.EGLSurfaceHolder>();
	private EGLSurface eglSurfaceCurrent = EGL10.EGL_NO_SURFACE;


	/**
	 * Construct a render thread and attach it to a renderer.
	 *
	 * @param renderer to attach to the render thread.
	 */
	public RendererThread(BaseRenderer renderer) {
		super(RendererThread.class.getName());
		this.renderer = renderer;
	}


	public void onPause() {
		Utility.logD("RendererThread.onPause()");
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public void onResume() {
		Utility.logD("RendererThread.onResume()");
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public void onSurfaceDestroyed(EGLUtil.EGLSurfaceHolder surfaceHolderEGL) {

		Utility.logD(String.format(
			"RendererThread.onSurfaceDestroyed( %s, %s )",
			surfaceHolderEGL.toString(),
			surfaceHolderEGL == eglSurfaceHolder ? "current" : "not current"
			));

		// the current render surface, or a pending one the render thread may be taking, needs the
		// render thread paused while it is destroyed
		if (surfaceHolderEGL == eglSurfaceHolder || surfaceHolderEGL == eglSurfaceHolderPending.get()) {
			// Read before onPause so only a running thread is resumed afterwards.
			boolean wasRunning = this.paused == false;
			// pause and synchronize against the render thread before destroying the surface
			onPause();
			// The render thread holds eglLock for a whole frame, swap included. Taking it here
			// waits for that frame to end. Because paused is already set, the thread then blocks
			// on pauseLock before it takes eglLock again.
			synchronized (eglLock) {
				// Cleared before destroying so updateBinding finds no surface and unbinds, and
				// dropped as pending so updateSurface cannot take it again.
				if (surfaceHolderEGL == eglSurfaceHolder) {
					eglSurfaceHolder = null;
				}
				eglSurfaceHolderPending.compareAndSet(surfaceHolderEGL, null);
				egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
				checkEGL();
				surfaceHolderEGL.onEGLSurfaceDestroyed();
			}
			if (wasRunning) {
				onResume();
			}
		} else {
			egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
			checkEGL();
			surfaceHolderEGL.onEGLSurfaceDestroyed();
		}
	}

	public void onSurfaceCurrent(EGLUtil.EGLSurfaceHolder eglSurfaceHolder) {
		Utility.logD(String.format(
			"BaseRenderer.onSurfaceCurrent( %s )",
			eglSurfaceHolder.toString()
			));
		// Only the latest holder is kept; the render thread takes it on its next pass.
		eglSurfaceHolderPending.set(eglSurfaceHolder);
	}

	@Override
	public void run() {

		if (null == egl) {
			throw new RuntimeException("Invalid EGL handle");
		}
		if (null == eglDisplay || EGL10.EGL_NO_DISPLAY == eglDisplay) {
			throw new RuntimeException("Invalid EGL display");
		}

		int[] version = new int[2];
		// Must precede choosing a config and creating contexts or surfaces.
		egl.eglInitialize(eglDisplay, version);
		checkEGL();

		// test if we can enumerate extensions before a window is even created
		if (enumerateEarly) {
			GLSurfaceView.EGLConfigChooser eglConfigChooser = new GL20ConfigChooser();
			eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);
			checkEGL();
			EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribs);
			checkEGL();
			int[] eglSurfaceAttribs = new int[]{
				EGL10.EGL_WIDTH, 64,
				EGL10.EGL_HEIGHT, 64,
				EGL10.EGL_NONE
			};
			EGLSurface eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, eglSurfaceAttribs);
			checkEGL();
			boolean bound = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			checkEGL();
			SysLog.writeD("Trying to enumerate with PBuffer ");
			if (bound) {
				SysLog.writeD("GL Enumerating");
				GL20.gl.enumerate();
			}
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
		}

		// identify an appropriate EGL (output) configuration
		GLSurfaceView.EGLConfigChooser eglConfigChooser = renderer.getConfigChooser();
		eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);
		checkEGL();

		long framePrevNS = 0;

		while (false == finished) {

			int framesNow = 0;

			synchronized (pauseLock) {
				// A loop, because wait() can return while still paused. renderer.onPause() runs
				// again on each such wakeup.
				while (paused) {

					renderer.onPause();
					try {
						Utility.logD("RendererThread - Pausing");
						// sleep until resumed
						pauseLock.wait();
					} catch (InterruptedException e) {}
					// On resume a frame is drawn at once, even before the frame deadline.
					if (!paused) {
						Utility.logD("RendererThread - Resuming");
						renderer.onResume();
						// allow a frame to be drawn upon resuming
						framesNow++;
					}
				}
			}

			synchronized (eglLock) {

				// manage context creation
				updateContext();
				// manage surface creation
				updateSurface();

				// Runs while the context is still bound, so the renderer can release GL objects
				// before the context is destroyed after the loop.
				if (finished && EGL10.EGL_NO_CONTEXT != eglContextCurrent) {
					renderer.onDestroy();
				}

				// manage contexts and their surfaces
				updateBinding();

				if (EGL10.EGL_NO_SURFACE != eglSurfaceCurrent && !finished && null != eglSurfaceHolder) {

					// implement the render scheduler
					long frameDeltaMaxNS = (long) (1.0f / renderer.getRenderFrequencyMax() * 1E09);
					if (System.nanoTime() - framePrevNS >= frameDeltaMaxNS) {
						framesNow++;
					}
					while (framesNow > 0) {

						// take a timer sample when about to draw
						framePrevNS = System.nanoTime();
						EGLUtil.EGLSurfaceHolder eglSurfaceHolderDrawn = eglSurfaceHolderPending.get();

						// get the latest surface parameters
						int surfaceWidth = eglSurfaceHolder.getWidth();
						int surfaceHeight = eglSurfaceHolder.getHeight();
						if (renderer.surfaceWidth() != surfaceWidth || renderer.surfaceHeight() != surfaceHeight) {
							renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
						}

						// draw a frame
						renderer.onDrawFrame();
						GL20.checkGLError();

						EGLUtil.EGLSurfaceHolder eglSurfaceHolderTest = eglSurfaceHolderPending.get();
						// A newer surface was queued while drawing. The frame is dropped without a
						// swap, and leaving the loop releases eglLock so updateSurface can take
						// the new surface on the next pass. One that updateSurface left pending
						// before the frame does not stop it.
						if (eglSurfaceHolderTest != eglSurfaceHolderDrawn) {
							Utility.logD("RendererThread frame aborted! (surface changed)");
							// abort render cycle and obtain EGL context lock
							break;
						} else {
							// copy frame buffer to window/screen
							boolean result = egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent);
							int error = checkEGL();
							// The lost context is destroyed. Clearing both fields makes
							// updateContext create a new context and updateBinding rebind it.
							// Because it differs from eglContextPreviousValid, the renderer's
							// context-changed callbacks run again.
							if (false == result && EGL11.EGL_CONTEXT_LOST == error) {
								//	Lost EGL context
								SysLog.writeD("RendererThread - EGL_CONTEXT_LOST");
								egl.eglDestroyContext(eglDisplay, eglContext);
								eglContext = EGL10.EGL_NO_CONTEXT;
								eglContextCurrent = EGL10.EGL_NO_CONTEXT;
							}
						}

						framesNow--;

						if (0 == framesNow) {
							// wait until frame deadline is reached
							long frameWaitNS = frameDeltaMaxNS - (System.nanoTime() - framePrevNS);
							// Rounds down by about half a millisecond so the sleep ends early
							// rather than late; e.g. 16,666,667 ns left gives 16.67 - 0.5 = 16.17,
							// so 16 ms. A passed deadline gives a negative value and no sleep.
							int frameWaitMS = (int) (frameWaitNS * 0.000001 - 0.5);
							if (0 < frameWaitMS) {
								try {
									sleep(frameWaitMS);
								} catch (InterruptedException e) {}
							}
						}
					}
				}
			}
		}

		if (EGL10.EGL_NO_CONTEXT != eglContext) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			checkEGL();
			eglContext = EGL10.EGL_NO_CONTEXT;
		}
		egl.eglTerminate(eglDisplay);
		checkEGL();
	}

	public void finish() {

		Utility.logD("RendererThread.finish() - begin");

		// Set before onResume so the woken thread leaves its loop. Must be called from another
		// thread, since join() waits for this one to end.
		finished = true;

		onResume();
		try {
			join();
		} catch (InterruptedException e) {}

		Utility.logD("RendererThread.finish() - end");
	}

	private void updateContext() {
		if (EGL10.EGL_NO_CONTEXT == eglContext && !finished) {
			eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribs);
			int error = checkEGL();

			// Failure leaves EGL_NO_CONTEXT, so creation is retried on the next pass.
			if (EGL10.EGL_NO_CONTEXT != eglContext && null != eglContext && EGL10.EGL_SUCCESS == error) {
				Utility.logD("RendererThread.updateContext() - created context");
			} else {
				eglContext = EGL10.EGL_NO_CONTEXT;
			}
		}
	}

	private void updateSurface() {

		EGLUtil.EGLSurfaceHolder surfaceTest = eglSurfaceHolderPending.get();

		// bail out if pending surface isn't valid
		if (null != surfaceTest && null != surfaceTest.getSurface() && 0 < surfaceTest.getWidth() && 0 < surfaceTest.getHeight()) {

			// is it an existing surface?
			if (EGL10.EGL_NO_SURFACE != surfaceTest.getEGLSurface()) {
				// make sure it is a different object
				if (null == eglSurfaceHolder || surfaceTest.getSurface() != eglSurfaceHolder.getSurface()) {
					Utility.logD("RendererThread.updateSurface() - using existing " + surfaceTest.toString());
					eglSurfaceHolder = surfaceTest;
					eglSurfaceHolderPending.set(surfaceTest);
				}
			}
			// unprocessed surface requires an EGLSurface to be created
			else if (false == finished) {
				EGLSurface surface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTest.getSurface(), null);
				int error = checkEGL();
				// On failure the pending holder is kept, so creation is retried on the next pass.
				if (EGL10.EGL_NO_SURFACE != surface && null != surface && EGL10.EGL_SUCCESS == error) {
					// notify the surface holder that the surface was created
					Utility.logD("RendererThread.updateSurface() - created surface");
					surfaceTest.onEGLSurfaceCreated(surface);
					eglSurfaceHolder = surfaceTest;
					eglSurfaceHolderPending.set(surfaceTest);
				}
			}
		}
	}

	private void updateBinding() {
		final EGLSurface surfaceTest = null != eglSurfaceHolder ? eglSurfaceHolder.getEGLSurface() : EGL10.EGL_NO_SURFACE;
		// Binding is all or nothing: without both a context and a surface, both are unbound.
		final boolean isBindingValid = EGL10.EGL_NO_CONTEXT != eglContext && EGL10.EGL_NO_SURFACE != surfaceTest;

		// determine if the surface or context changed
		final EGLContext contextTest = isBindingValid ? eglContext : EGL10.EGL_NO_CONTEXT;
		final EGLSurface surfaceCurrent = isBindingValid ? surfaceTest : EGL10.EGL_NO_SURFACE;
		final boolean bindContext = contextTest != eglContextCurrent;
		final boolean bindSurface = surfaceCurrent != eglSurfaceCurrent;

		// apply the changes
		if (bindSurface || bindContext) {
			boolean result = egl.eglMakeCurrent(eglDisplay, surfaceCurrent, surfaceCurrent, contextTest);
			checkEGL();
			if (result) {
				String message = "RendererThread.updateBinding() - bound ";
				if (EGL10.EGL_NO_SURFACE == surfaceCurrent) {
					message += "EGL_NO_SURFACE";
				} else {
					message += "a context and surface";
				}
				Utility.logD(message);

				GL20.resetState();
				GL20.gl.glFinish();

				eglContextCurrent = contextTest;
				eglSurfaceCurrent = surfaceCurrent;

				// Only a context different from the last valid one triggers these callbacks.
				// Rebinding the same context to another surface does not. eglSurfaceHolder is
				// non-null here because a bound context requires a surface.
				if (EGL10.EGL_NO_CONTEXT != eglContextCurrent && eglContextCurrent != eglContextPreviousValid) {
					renderer.onSurfaceChanged(eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight());
					Utility.logD("RendererThread - onContextChanged() called");
					renderer.onContextChangedInternal();
					Utility.logD("RendererThread - onContextChanged() finished");
					eglContextPreviousValid = eglContextCurrent;
				}
			}
		}
	}

	private static int checkEGL() {

		// eglGetError also clears the error, so each check reports only errors since the previous
		// call.
		int error = egl.eglGetError();
		if (EGL10.EGL_SUCCESS != error) {
			SysLog.writeD(String.format("EGL error 0x%x at:", error));

			StackTraceElement[] stackTrace = Utility.getStackTrace();
			// log each frame of the stack trace, skipping the first
			for (int idx = 1; idx < stackTrace.length; ++idx) {
				StackTraceElement element = stackTrace[idx];
				String message = String.format("    %s.%s()   (%s: %d)",
					element.getClassName(),
					element.getMethodName(),
					element.getFileName(),
					element.getLineNumber());
				SysLog.writeD(message);
			}
		}
		// Returned so callers can react to specific codes such as EGL_CONTEXT_LOST.
		return error;
	}
}
