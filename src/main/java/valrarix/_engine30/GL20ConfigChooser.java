package valrarix._engine30;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGB window config that OpenGL ES 2.0 can render to.
 */
public class GL20ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final boolean depthBuffer;

	public GL20ConfigChooser() {
		this(true);
	}

	/**
	 * @param depthBuffer whether the config needs a depth buffer (a 16-bit one)
	 */
	public GL20ConfigChooser(boolean depthBuffer) {
		this.depthBuffer = depthBuffer;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attribs = {
			EGL10.EGL_RED_SIZE, 5,
			EGL10.EGL_GREEN_SIZE, 6,
			EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_DEPTH_SIZE, depthBuffer ? 16 : 0,
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] < 1)
			throw new IllegalArgumentException("No OpenGL ES 2.0 config");

		return configs[0];
	}
}
