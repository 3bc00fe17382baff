/*
 * Fills in the shared how-to screen's version fields from VersionDefinition, choosing the long
 * free or full app name, before the base activity is created.
 */
package valrarix.photospherewp_free;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine30.HowToActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
        IS_FREE_VERSION = VersionDefinition.IS_FREE_VERSION;

        if(IS_FREE_VERSION) {
            APP_NAME = R.string.app_name_free_long;
        } else {
            APP_NAME = R.string.app_name_long;
        }
        
        // Runs last so the base onCreate sees the fields set above.
        super.onCreate(savedInstanceState);
    }
}
