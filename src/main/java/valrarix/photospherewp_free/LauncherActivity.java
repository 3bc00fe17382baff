/*
 * Decides what opening the app does: if a running service belongs to a process named after this
 * package, it opens WallpaperSettings, and otherwise it asks the engine to set this wallpaper with
 * an explanatory toast. The activity finishes immediately in both cases.
 */
package valrarix.photospherewp_free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import valrarix._engine30.SysLog;

import java.util.List;

public class LauncherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getPackageName();

        boolean isServiceRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks at up to 100 services and matches by process name equal to the package name.
        List<RunningServiceInfo> rsiList = manager.getRunningServices(100);
        for (RunningServiceInfo rsi : rsiList) {
            if (packageName.contentEquals(rsi.process)) {
                SysLog.writeV("HowToActivity: Found running wallpaper process");
                isServiceRunning = true;
            }
        }

        if (!isServiceRunning) {
            SysLog.writeV("HowToActivity: Launching preview");
            Resources res = getResources();
            String appName = res.getString(R.string.app_name_free_short);
            // The toast is the two strings with the short app name between them, joined by spaces.
            String toastText = res.getString(R.string.howto_toast1)
                    + " "
                    + appName
                    + " "
                    + res.getString(R.string.howto_toast2);
            valrarix._engine30.HowToActivity.setWallpaperForVersion(
                    getBaseContext(),
                    getPackageName(),
                    ".WallpaperService",
                    toastText);
        } else {
            SysLog.writeV("HowToActivity: Launching settings");
            Context appContext = getApplicationContext();
            Intent intent = new Intent(this, WallpaperSettings.class);
            // The NEW_TASK flag is needed because the activity is started from the application
            // context rather than from this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }

        finish();
    }
}
