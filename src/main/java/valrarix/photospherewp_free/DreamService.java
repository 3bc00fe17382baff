/*
 * Gives the dream base service an IsolatedRenderer to draw with.
 */
package valrarix.photospherewp_free;

import valrarix._engine30.BaseDreamService;
import valrarix._engine30.BaseRenderer;

public class DreamService extends BaseDreamService {

	@Override
	protected BaseRenderer createRenderer() {
		return new IsolatedRenderer();
	}

}
