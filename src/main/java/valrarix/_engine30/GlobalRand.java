package valrarix._engine30;

import java.util.Random;

public final class GlobalRand {

	private static final Random random = new Random();

	/**
	 * A shape that places spawned points, such as a particle system's spawn area.
	 */
	public interface Domain {
		public void generate(Vector3 dest);
	}

	private GlobalRand() {
	}

	public static float floatRange(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}
}
