package valrarix._engine30;

/**
 * Frame timer: each updateTime() measures the seconds since the previous one, less any time
 * the renderer spent paused in between.
 */
public class GlobalTime {

	/**
	 * Seconds between the last two updateTime() calls; 0 after the first.
	 */
	public float sTimeDelta = 0;

	private long lastUpdateNS = 0;

	// When rendering last resumed on the calling thread: a step never reaches back past it
	private static final ThreadLocal<Long> resumedNS = ThreadLocal.withInitial(() -> 0L);

	// The renderer calls this on its thread as it resumes, so time spent paused is no frame's step
	static void onResume() {
		resumedNS.set(System.nanoTime());
	}

	public void updateTime() {
		long now = System.nanoTime();
		sTimeDelta = (lastUpdateNS == 0) ? 0 : (now - Math.max(lastUpdateNS, resumedNS.get())) * 1E-09f;
		lastUpdateNS = now;
	}
}
