package valrarix._engine30;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn by one renderer on one RendererThread, whatever number of engines
 * (home screen, preview) the system creates. The visible engine's surface is drawn; the thread
 * pauses while none is visible.
 */
public abstract class BaseWallpaperService<T extends BaseRenderer> extends WallpaperService {

	protected T renderer = null;
	protected RendererThread rendererThread = null;
	private int visibleEngines = 0;

	protected abstract T createRenderer();

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.setContext(this);

		renderer = createRenderer();
		rendererThread = new RendererThread(renderer);
		rendererThread.start();
	}

	@Override
	public void onDestroy() {
		// the thread destroys the renderer with its context bound, then ends
		rendererThread.finish();
		super.onDestroy();
	}

	public class BaseWallpaperEngine extends Engine implements SensorEventListener {

		// a low-pass filter's weight for the previous gravity
		private static final float GRAVITY_FILTER = 0.8f;

		private EGLUtil.EGLSurfaceHolder eglSurfaceHolder = null;
		private boolean visible = false;

		private boolean accelerometerEventsEnabled = false;
		private final Vector3 gravity = new Vector3();
		private final Vector3 impulse = new Vector3();

		private boolean forceEmulatedScrolling = false;
		private float emulatedOffsetX = 0.5f;
		private float lastTouchX = 0;

		private boolean hasOffsets = false;
		private float lastOffsetX = 0;
		private float lastOffsetY = 0;

		public void setAccelerometerEventsEnabled(boolean enabled) {
			accelerometerEventsEnabled = enabled;
			updateAccelerometer();
		}

		/**
		 * When set, horizontal drags make the offsets instead of the launcher: dragging a full
		 * screen width to the left adds 1, the offset staying within 0..1 and its changes not.
		 * The offset starts in the middle.
		 */
		public void setForceEmulatedScrolling(boolean forceEmulatedScrolling) {
			this.forceEmulatedScrolling = forceEmulatedScrolling;
			if (forceEmulatedScrolling)
				renderer.onOffsetsChanged(emulatedOffsetX, 0.5f);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			eglSurfaceHolder.setSize(width, height);
			if (visible)
				rendererThread.onSurfaceCurrent(eglSurfaceHolder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// no size: the render thread makes nothing of it again
			eglSurfaceHolder.setSize(0, 0);
			rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible == this.visible)
				return;

			this.visible = visible;
			if (visible) {
				if (eglSurfaceHolder != null)
					rendererThread.onSurfaceCurrent(eglSurfaceHolder);
				if (visibleEngines++ == 0)
					rendererThread.onResume();
			} else if (--visibleEngines == 0) {
				rendererThread.onPause();
			}
			updateAccelerometer();
		}

		@Override
		public void onDestroy() {
			onVisibilityChanged(false);
			super.onDestroy();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			if (!forceEmulatedScrolling)
				offsetsChanged(xOffset, yOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			int action = event.getActionMasked();
			renderer.onTouch(event.getX(), event.getY(), action);

			if (forceEmulatedScrolling) {
				if (action == MotionEvent.ACTION_MOVE && eglSurfaceHolder != null && eglSurfaceHolder.getWidth() > 0) {
					float delta = (lastTouchX - event.getX()) / eglSurfaceHolder.getWidth();
					emulatedOffsetX = Math.max(0.0f, Math.min(emulatedOffsetX + delta, 1.0f));
					renderer.onOffsetsChanged(emulatedOffsetX, 0.5f);
					renderer.onOffsetsDeltaChanged(delta, 0.0f);
				}
				lastTouchX = event.getX();
			}
		}

		// The first offsets set the start; later ones also report the change since the last
		private void offsetsChanged(float x, float y) {
			renderer.onOffsetsChanged(x, y);
			if (hasOffsets)
				renderer.onOffsetsDeltaChanged(x - lastOffsetX, y - lastOffsetY);
			hasOffsets = true;
			lastOffsetX = x;
			lastOffsetY = y;
		}

		// Readings arrive only while the engine is visible and asked for them
		private void updateAccelerometer() {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.unregisterListener(this);
			if (visible && accelerometerEventsEnabled && accelerometer != null)
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

		/**
		 * Splits a reading into gravity (a low-pass filter of the readings) and the impulse
		 * (what is left).
		 */
		public void onSensorChanged(SensorEvent event) {
			float[] v = event.values;
			gravity.set(
					GRAVITY_FILTER * gravity.x + (1 - GRAVITY_FILTER) * v[0],
					GRAVITY_FILTER * gravity.y + (1 - GRAVITY_FILTER) * v[1],
					GRAVITY_FILTER * gravity.z + (1 - GRAVITY_FILTER) * v[2]);
			impulse.set(v[0] - gravity.x, v[1] - gravity.y, v[2] - gravity.z);
			renderer.onAccelerometerChanged(gravity, impulse);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
