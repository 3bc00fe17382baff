package valrarix.photospherewp_free;

import android.content.Context;
import android.os.Build;

public class VersionDefinition
{
	static final boolean IS_FREE_VERSION = true;
	/**
	 * From Honeycomb on, prefs use multi-process mode; earlier releases get MODE_PRIVATE.
	 */
	static final int SHARED_PREFS_MODE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
	static final String SHARED_PREFS_NAME = "WallpaperPrefs";
	static final String FULL_VERSION_PACKAGE = "valrarix.photospherewp";
	static final String TAG = "Photosphere";
}
