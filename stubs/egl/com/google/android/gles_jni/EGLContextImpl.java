/*
 * Stand-in for EGL on the JVM (see javax.microedition.khronos.egl.EGLContext here): EGL10's
 * EGL_NO_CONTEXT is one of these, and the device's own builds a GL that cannot load here.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
