package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows how to set the app's live wallpaper, with a button that sets it, one that closes and,
 * in a free version, one that opens the full version's store page. The app's subclass sets the
 * fields before calling onCreate; the layout and strings are the app's, found by name.
 */
public class HowToActivity extends Activity {

	private static final String WALLPAPER_SERVICE_SUFFIX = ".WallpaperService";

	protected String FULL_VERSION_PACKAGE = "";
	protected boolean IS_FREE_VERSION = false;
	// a string id
	protected int APP_NAME = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.setContext(this);
		setContentView(AppContext.getResourceID("howto", "layout"));

		final String appName = getString(APP_NAME);
		TextView description = (TextView) findViewById(AppContext.getResourceID("howto_description", "id"));
		description.setText(getString(AppContext.getResourceID("howto_text1", "string"), appName));

		findViewById(AppContext.getResourceID("button_takeme", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// names the app as the list of live wallpapers shows it
				String toastText = AppContext.getResourceString("howto_toast1") + " "
						+ getApplicationInfo().loadLabel(getPackageManager()) + " "
						+ AppContext.getResourceString("howto_toast2");
				setWallpaperForVersion(HowToActivity.this, getPackageName(), WALLPAPER_SERVICE_SUFFIX, toastText);
			}
		});

		findViewById(AppContext.getResourceID("button_close", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		View upgrade = findViewById(AppContext.getResourceID("button_upgrade", "id"));
		upgrade.setVisibility(IS_FREE_VERSION ? View.VISIBLE : View.GONE);
		upgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + FULL_VERSION_PACKAGE)));
			}
		});
	}

	/**
	 * Opens the system's preview of the live wallpaper packageName + serviceSuffix, or its list of
	 * live wallpapers where the preview is not offered, and shows the toast.
	 */
	public static void setWallpaperForVersion(Context context, String packageName, String serviceSuffix, String toastText) {
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName(packageName, packageName + serviceSuffix));
		if (intent.resolveActivity(context.getPackageManager()) == null)
			intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
	}
}
