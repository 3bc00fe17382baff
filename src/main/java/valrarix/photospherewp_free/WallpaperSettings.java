/*
 * Runs the wallpaper's settings screen: it wires preference clicks to image pickers and to store
 * pages, then hands a picked image to a PhotosphereLargeImageLoader while a progress dialog stays
 * up. The loader outlives configuration changes. It is handed to the next activity instance
 * through the non-configuration mechanism, and its listener is detached and reattached around that
 * handoff. The loader reports back through onLoadProgress and onLoadComplete, which update or
 * dismiss the shared loadingDialog field. Every access to that field locks on the activity.
 */
package valrarix.photospherewp_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.widget.Toast;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;

public class WallpaperSettings
	extends BaseWallpaperSettingsActivity
	implements PhotosphereLargeImageLoader.TaskListener
{

	private static final String
		SAVE_LOADING_DIALOG_SHOWN = "save_loading_dialog_shown",
		SAVE_LOADING_DIALOG_USE_PERCENT = "save_loading_dialog_use_percent",
		SAVE_LOADING_DIALOG = "save_loading_dialog";
	
	private static final int
		REQUESTCODE_PREF_CUSTOM_IMAGE = 501,
		REQUESTCODE_PREF_CUSTOM_PICASA = 502;
	
	/**
	 * Bound to the main looper so progress updates posted from onLoadProgress run on the UI
	 * thread.
	 */
	private Handler handler = null;
	private PrefButtonImageClickListener bgCustomListener;
	/**
	 * Non-null exactly while a loading dialog is showing; read and written only under the activity
	 * lock.
	 */
	private ProgressDialog loadingDialog = null;
	private boolean loadingDialogUsePercent = false;
	private PhotosphereLargeImageLoader loader = null;
	/**
	 * Set when the loader is handed to the next instance, so onDestroy must not destroy it.
	 */
	private boolean retainedInstance = false;
	
	@Override
  protected void onCreate(Bundle icicle)
  {
  	super.onCreate(icicle);
  	
  	handler = new Handler(getMainLooper());
  	
  	loader = (PhotosphereLargeImageLoader) getLastNonConfigurationInstance();
  	if(loader == null)
  		loader = new PhotosphereLargeImageLoader(AppContext.getContext());
  	// On recreation the listener is reattached in onRestoreInstanceState instead, after the dialog
  	// has been rebuilt.
  	if(icicle == null)
  		loader.setTaskListener(this);
  	
		setContentView(R.layout.preferences_layout);
		
        // Set the preference file name that this activity should use
		getPreferenceManager().setSharedPreferencesName(VersionDefinition.SHARED_PREFS_NAME);
		
		// Load the preferences screen
		addPreferencesFromResource(R.xml.settings);
		
		// Add custom listeners
		Preference p;
		PreferenceCategory cat = (PreferenceCategory)getPreferenceScreen().findPreference("category_images");
		p = cat.findPreference("pref_customimage");
		bgCustomListener = new PrefButtonImageClickListener(REQUESTCODE_PREF_CUSTOM_IMAGE, 0);
		p.setOnPreferenceClickListener(bgCustomListener);
		cat.findPreference("pref_custompicasa").setOnPreferenceClickListener(new PrefButtonPicasaClickListener());
		
		cat = (PreferenceCategory)getPreferenceScreen().findPreference("category_other");
		p = cat.findPreference("pref_fullversion");
		p.setOnPreferenceClickListener(new PrefButtonFullVersionListener());
		p = cat.findPreference("pref_otherproducts");
		p.setOnPreferenceClickListener(new PrefButtonOtherProductsListener());
  }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saves whether a dialog was showing, its style and its own state, so a rotation mid-load
		// brings back the same dialog.
		synchronized(this) {
			if(loadingDialog != null) {
				outState.putBoolean(SAVE_LOADING_DIALOG_SHOWN, true);
				outState.putBoolean(SAVE_LOADING_DIALOG_USE_PERCENT, loadingDialogUsePercent);
				outState.putBundle(SAVE_LOADING_DIALOG, loadingDialog.onSaveInstanceState());
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		
		if(state != null) {
			// Rebuilds the dialog with its saved style before reattaching the listener, so a
			// completion callback finds a dialog to dismiss.
			if(state.getBoolean(SAVE_LOADING_DIALOG_SHOWN, false)) {
				showProgressDialog(
					state.getBoolean(SAVE_LOADING_DIALOG_USE_PERCENT, false),
					state.getBundle(SAVE_LOADING_DIALOG));
			}
			
			loader.setTaskListener(WallpaperSettings.this);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detaching stops the loader from calling back into this dying instance until the next one
		// reattaches it.
		retainedInstance = true;
		loader.setTaskListener(null);
		
		return loader;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Load the image picked as background
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUESTCODE_PREF_CUSTOM_IMAGE || requestCode == REQUESTCODE_PREF_CUSTOM_PICASA) {
				// Use a small downscaling unless the large custom image pref is set;
				// only the large load reports a percentage.
				boolean useSmallDownscale = !getGlobalPrefs().getBoolean("pref_use_large_customimage", false);
				
		    Uri image = (requestCode == REQUESTCODE_PREF_CUSTOM_PICASA)
		    	? Uri.parse(data.getStringExtra(PicasaImagesActivity.INTENT_EXTRA_IMAGE_URI)) : data.getData();
		    // The dialog is shown only when the loader reports that it started a load.
		    if(loader.loadPhotosphereLargeImage(image, useSmallDownscale))
		    	showProgressDialog(!useSmallDownscale);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// A retained loader belongs to the next instance, so it is neither detached nor destroyed
		// here.
		if(!retainedInstance) {
			loader.setTaskListener(null);
			loader.destroy();
		}
		
		ProgressDialog loadingDialog;
		// The field is copied under the lock, and dismiss is called outside it.
		synchronized (this) {
			loadingDialog = this.loadingDialog;
		}
		// Dismissed here so that a dialog still showing is not left attached to the destroyed
		// activity.
		if(loadingDialog != null)
			loadingDialog.dismiss();
		
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	public class PrefButtonImageClickListener
	    implements OnPreferenceClickListener
	{
		private int _requestCode = REQUESTCODE_PREF_CUSTOM_IMAGE;
		private String _tooltip = null;
		
		public PrefButtonImageClickListener(int requestCode, int tooltip)
		{
			_requestCode = requestCode;
			// A tooltip id of 0, as passed in onCreate, leaves _tooltip null, so no toast is
			// shown.
			if(tooltip != 0) {
				Resources res = AppContext.getResources();
				_tooltip = res.getString(tooltip);
			}
		}
		
		public boolean onPreferenceClick(Preference p)
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			  intent.setAction(Intent.ACTION_GET_CONTENT);
			// The result comes back to onActivityResult under _requestCode.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), _requestCode);
			
			if(_tooltip != null) {
				Toast msg = Toast.makeText(context, _tooltip, Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();
			}
			
			// Returning true marks the click as handled.
			return true;
		}
		
	}
	
	public class PrefButtonPicasaClickListener
		implements OnPreferenceClickListener
	{
		public boolean onPreferenceClick(Preference p)
		{
			// The picker activity returns its choice as a URI string extra, which onActivityResult
			// reads for this request code.
			startActivityForResult(new Intent(WallpaperSettings.this, PicasaImagesActivity.class), REQUESTCODE_PREF_CUSTOM_PICASA);
			return true;
		}
	}
	
	public class PrefButtonFullVersionListener
		implements OnPreferenceClickListener
	{
		public boolean onPreferenceClick(Preference p)
		{
			String uri = "https://play.google.com/store/apps/details?id=" + VersionDefinition.FULL_VERSION_PACKAGE;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
			return true;
		}
	}
	
	public class PrefButtonOtherProductsListener
		implements OnPreferenceClickListener
	{
		public boolean onPreferenceClick(Preference p)
		{
			String uri = "http://market.android.com/developer?pub=Example Studio";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
			return true;
		}
	}

	@Override
  public boolean onLoadComplete()
  {
		boolean dismissedDialog = false;
		
		ProgressDialog loadingDialog;
		// Swapping the field to null under the lock means only one caller can get the dialog to
		// dismiss.
		synchronized (this) {
			loadingDialog = this.loadingDialog;
			this.loadingDialog = null;
		}
		
		if(loadingDialog != null) {
			dismissedDialog = true;
			loadingDialog.dismiss();
		}
		
	  // Tells the loader whether a dialog was actually dismissed; the result is false when none
	  // was showing.
	  return dismissedDialog;
  }
	
	@Override
	public void onLoadProgress(final float percentage)
	{
		// The dialog is touched only on the main thread, whichever thread reports progress.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				ProgressDialog loadingDialog;
				synchronized (WallpaperSettings.this) {
					loadingDialog = WallpaperSettings.this.loadingDialog;
				}
				if(loadingDialog != null)
					loadingDialog.setProgress((int)(percentage * 100));
			}
		});
	}

	@Override
  protected SharedPreferences getGlobalPrefs()
  {
		// Uses the same file name that onCreate gives the preference manager, so it reads the
		// values this screen edits.
		return getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, VersionDefinition.SHARED_PREFS_MODE);
  }
	
	private void showProgressDialog(boolean showPercentage)
	{
		showProgressDialog(showPercentage, null);
	}
	
	private void showProgressDialog(boolean showPercentage, Bundle savedState)
	{
		ProgressDialog loadingDialog = new ProgressDialog(WallpaperSettings.this);
		if(showPercentage) {
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setProgress(0);
			loadingDialog.setMax(100);
		} else {
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// Not cancelable, so only onLoadComplete or onDestroy closes it.
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage(AppContext.getResources().getString(R.string.loading_dialog_message));
		
		// Restores saved state after the style is set and before show, bringing back the progress
		// saved in onSaveInstanceState.
		if(savedState!= null)
			loadingDialog.onRestoreInstanceState(savedState);
		
		loadingDialog.show();
		
		// Published only after show, so onSaveInstanceState and onLoadComplete see a dialog that
		// is already displayed.
		synchronized (WallpaperSettings.this) {
			WallpaperSettings.this.loadingDialog = loadingDialog;
			loadingDialogUsePercent = showPercentage;
		}
	}
	
}
