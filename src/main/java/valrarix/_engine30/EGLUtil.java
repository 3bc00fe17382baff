package valrarix._engine30;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public final class EGLUtil {

	private EGLUtil() {
	}

	/**
	 * One drawing surface (a wallpaper engine's or a dream's) and the EGL surface the render
	 * thread made for it. The size follows surfaceChanged.
	 */
	public static class EGLSurfaceHolder {

		private final SurfaceHolder surfaceHolder;
		private volatile int width = 0;
		private volatile int height = 0;
		private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

		public EGLSurfaceHolder(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
		}

		// The native window for eglCreateWindowSurface
		public Object getSurface() {
			return surfaceHolder;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public EGLSurface getEGLSurface() {
			return eglSurface;
		}

		public void onEGLSurfaceCreated(EGLSurface surface) {
			eglSurface = surface;
		}

		public void onEGLSurfaceDestroyed() {
			eglSurface = EGL10.EGL_NO_SURFACE;
		}

		@Override
		public String toString() {
			return "EGLSurfaceHolder@" + Integer.toHexString(hashCode()) + " " + width + "x" + height;
		}
	}
}
