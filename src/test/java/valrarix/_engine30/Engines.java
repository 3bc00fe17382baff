package valrarix._engine30;

import java.util.Set;

/**
 * What a renderer's managers hold, for the app's tests.
 */
public final class Engines {

	private Engines() {
	}

	public static Set<String> textures(BaseRenderer renderer) {
		return renderer.rm.texManager.textures.keySet();
	}

	public static int indexCount(BaseRenderer renderer, String mesh) {
		return renderer.rm.meshManager.getMeshByName(mesh).indexCount;
	}
}
