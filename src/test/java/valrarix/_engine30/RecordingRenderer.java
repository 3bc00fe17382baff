/*
 * Counts lifecycle callbacks and logs input callbacks, so tests can see what a renderer thread and
 * its host delivered. It also waits on conditions that those calls should bring about.
 */
package valrarix._engine30;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A renderer that records what its thread and host call, for the engine's tests.
 */
class RecordingRenderer extends BaseRenderer {

	/**
	 * These are volatile so that a test polling from its own thread sees the counts the render
	 * thread writes.
	 */
	volatile int contexts, frames, pauses, resumes, destroys;
	/**
	 * Guarded by this object's monitor, because every method that adds to the list is
	 * synchronized.
	 */
	final List<String> calls = new ArrayList<String>();

	@Override
	public void onContextChanged() {
		contexts++;
	}

	@Override
	public void onDrawFrame() {
		frames++;
	}

	@Override
	public void onPause() {
		pauses++;
	}

	@Override
	public void onResume() {
		resumes++;
	}

	@Override
	public void onDestroy() {
		destroys++;
		super.onDestroy();
	}

	@Override
	public synchronized void onOffsetsChanged(float x, float y) {
		calls.add("offsets " + x);
	}

	@Override
	public synchronized void onOffsetsDeltaChanged(float dx, float dy) {
		calls.add("delta " + dx);
	}

	@Override
	public synchronized void onTouch(float x, float y, int type) {
		calls.add("touch " + type);
	}

	@Override
	public synchronized void onAccelerometerChanged(Vector3 gravity, Vector3 impulse) {
		calls.add(String.format("gravity %.1f impulse %.1f", gravity.z, impulse.z));
	}

	// Waits up to ten seconds for the render thread to get somewhere
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The condition is checked once more after the loop, so one that turns true right at the
		// deadline still passes.
		assertTrue("timed out", condition.call());
	}
}
