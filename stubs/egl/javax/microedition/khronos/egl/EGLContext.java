/*
 * Stand-in for EGL on the JVM, where the device's EGL cannot load and Robolectric cannot shadow
 * javax classes: this EGLContext comes first on the test class path (tests and the start command)
 * and getEGL() hands out StandInEGL.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
