package valrarix._engine30;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * What a RendererThread draws. The thread calls it with its GL context bound; the host (a
 * wallpaper engine or a dream) forwards offsets, touches and the accelerometer.
 */
public abstract class BaseRenderer {

	protected final Context context;
	protected RenderManager rm = new RenderManager();

	private GLSurfaceView.EGLConfigChooser configChooser = null;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	public BaseRenderer() {
		context = AppContext.getContext();
	}

	protected GL20ConfigChooser createConfigChooser() {
		return new GL20ConfigChooser();
	}

	public GLSurfaceView.EGLConfigChooser getConfigChooser() {
		if (configChooser == null)
			configChooser = createConfigChooser();
		return configChooser;
	}

	// The most frames drawn per second
	public float getRenderFrequencyMax() {
		return 60.0f;
	}

	public int surfaceWidth() {
		return surfaceWidth;
	}

	public int surfaceHeight() {
		return surfaceHeight;
	}

	// width / height, 1 before the surface has a size
	public float surfaceAspectRatio() {
		return (surfaceWidth > 0 && surfaceHeight > 0) ? (float) surfaceWidth / surfaceHeight : 1.0f;
	}

	public void onSurfaceChanged(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		GL20.gl.glViewport(0, 0, width, height);
	}

	/**
	 * A new GL context is bound: the engine's GL objects went with the old one, so the managers
	 * start empty.
	 */
	void onContextChangedInternal() {
		rm = new RenderManager();
		GL20.gl.enumerate();
		onContextChanged();
	}

	// Create the GL objects here
	public void onContextChanged() {
	}

	public abstract void onDrawFrame();

	public void onPause() {
	}

	public void onResume() {
		GlobalTime.onResume();
	}

	// Called with the context still bound
	public void onDestroy() {
		rm.texManager.unload();
		rm.meshManager.unload();
		rm.shaderManager.unload();
	}

	// Launcher offsets, 0 to 1
	public void onOffsetsChanged(float offsetX, float offsetY) {
	}

	public void onOffsetsDeltaChanged(float offsetDeltaX, float offsetDeltaY) {
	}

	// type is a MotionEvent action
	public void onTouch(float xPos, float yPos, int type) {
	}

	public void onAccelerometerChanged(Vector3 sensorAccelGravity, Vector3 sensorAccelImpulse) {
	}
}
