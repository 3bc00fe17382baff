package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the application's Context for the engine, and finds the app's resources by name.
 */
public final class AppContext {

	private static Context context = null;

	private AppContext() {
	}

	// Every start of the app calls this before the engine reads anything
	public static void setContext(Context newContext) {
		context = newContext.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getResources() {
		return context.getResources();
	}

	/**
	 * The id of the app's resource of this name and type ("raw", "drawable", "layout"...), or 0
	 * when there is none.
	 */
	public static int getResourceID(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getResourceString(String name) {
		return context.getResources().getString(getResourceID(name, "string"));
	}

	public static InputStream openResourceRaw(String name) throws Resources.NotFoundException {
		int id = getResourceID(name, "raw");
		if (id == 0)
			throw new Resources.NotFoundException("No raw resource " + name);

		return context.getResources().openRawResource(id);
	}

	public static InputStream openAsset(String path) throws IOException {
		return context.getAssets().open(path);
	}
}
