/*
 * A preference screen that registers itself with AppContext as it is created and keeps itself in
 * context for subclasses. getGlobalPrefs gives subclasses the SharedPreferences its
 * PreferenceManager edits.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * A wallpaper's settings screen.
 */
public class BaseWallpaperSettingsActivity extends PreferenceActivity {

	protected Context context = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AppContext.setContext(this);
		context = this;
	}

	// The preferences this screen edits
	protected SharedPreferences getGlobalPrefs() {
		return getPreferenceManager().getSharedPreferences();
	}
}
