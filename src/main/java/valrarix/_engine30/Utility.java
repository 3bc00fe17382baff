package valrarix._engine30;

import android.view.Display;

public final class Utility {

	private Utility() {
	}

	public static void logD(String message) {
		SysLog.writeD(message);
	}

	/**
	 * The caller's stack; element 0 is this method.
	 */
	public static StackTraceElement[] getStackTrace() {
		return new Throwable().getStackTrace();
	}

	public static boolean isStringNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * One of Surface.ROTATION_0, _90, _180 or _270.
	 */
	public static int getDisplayRotation(Display display) {
		return display.getRotation();
	}

	/**
	 * Reads a graph whose entries are spread evenly over inputs 0..1, interpolating linearly
	 * between neighbours. Inputs outside 0..1 are clamped to the ends when asked, else the end
	 * segments are extended.
	 */
	public static float floatFromGraph(float input, float[] graph, boolean clamp) {
		int lastIndex = graph.length - 1;
		if (lastIndex == 0)
			return graph[0];

		float position = input * lastIndex;
		if (clamp)
			position = Math.max(0.0f, Math.min(position, lastIndex));

		int indexLower = Math.max(0, Math.min((int) Math.floor(position), lastIndex - 1));
		float remainder = position - indexLower;
		return graph[indexLower] + (graph[indexLower + 1] - graph[indexLower]) * remainder;
	}
}
