/*
 * Stand-in for EGL on the JVM (see EGLContext here): its display, configs, contexts and surfaces
 * are plain objects and its calls succeed, so the engine's RendererThread runs on Robolectric's
 * GLES20. A context can be lost on demand, as a device loses it.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public class StandInEGL implements EGL11 {

	private final EGLDisplay display = new EGLDisplay() {
	};
	private final EGLConfig config = new EGLConfig() {
	};
	private volatile boolean loseContext = false;
	// Frames swapped to a surface
	public volatile int swaps = 0;
	private int error = EGL_SUCCESS;
	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentSurface = EGL_NO_SURFACE;

	// The next eglSwapBuffers fails with EGL_CONTEXT_LOST
	public void loseContextOnNextSwap() {
		loseContext = true;
	}

	public synchronized int eglGetError() {
		int e = error;
		error = EGL_SUCCESS;
		return e;
	}

	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (loseContext) {
			loseContext = false;
			error = EGL_CONTEXT_LOST;
			return false;
		}
		swaps++;
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return display;
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	/**
	 * Unlike EGL, the attribute list is ignored: every request gets the one config and a count of
	 * 1.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		return eglGetConfigs(display, configs, configSize, numConfig);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0)
			configs[0] = config;
		if (numConfig != null)
			numConfig[0] = 1;
		return true;
	}

	/**
	 * Every attribute reads as 0 here, where EGL reports the config's real value.
	 */
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new EGLContext() {
			@Override
			public GL getGL() {
				// EGL hands out a GL for the context; this one gives null.
				return null;
			}
		};
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurface() {
		};
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurface() {
		};
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return new EGLSurface() {
		};
	}

	/**
	 * EGL keeps the current context per thread; here all threads share one, and the read surface
	 * is dropped.
	 */
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentSurface = draw;
		currentContext = context;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return display;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		return currentSurface;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return true;
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "stand-in";
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
