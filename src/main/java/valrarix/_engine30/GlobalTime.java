package valrarix._engine30;

/**
 * Frame timer: each updateTime() measures the seconds since the previous one.
 */
public class GlobalTime {

	/**
	 * Seconds between the last two updateTime() calls; 0 after the first.
	 */
	public float sTimeDelta = 0;

	private long lastUpdateNS = 0;

	public void updateTime() {
		long now = System.nanoTime();
		sTimeDelta = (lastUpdateNS == 0) ? 0 : (now - lastUpdateNS) * 1E-09f;
		lastUpdateNS = now;
	}
}
