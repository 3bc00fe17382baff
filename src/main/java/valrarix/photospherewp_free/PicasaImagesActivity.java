/*
 * Lets the user browse a Picasa user's albums and pick one photo, whose URL is returned to the
 * calling activity in a result intent. onCreate asks for a user name through UserNameDialog unless
 * a saved state supplies one; dismissing the dialog saves the name and starts
 * BuildAlbumImagesTask. That task fetches the album list on a two-thread pool, then on the UI
 * thread builds the album list and one hidden photo grid per album. Choosing an album loads its
 * photo feed once and shows its grid; each grid cell calls getThumbnail, which queues a
 * ThumbnailTask whose callback caches the image and redraws the grid. Thumbnail caches, albums and
 * the shutdown flags are shared by UI and worker threads, partly guarded by the activity's
 * monitor.
 */
package valrarix.photospherewp_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.picasa.PicasaClient;
import com.google.api.services.picasa.PicasaUrl;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.AlbumFeed;
import com.google.api.services.picasa.model.Link;
import com.google.api.services.picasa.model.MediaContent;
import com.google.api.services.picasa.model.MediaGroup;
import com.google.api.services.picasa.model.MediaThumbnail;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.api.services.picasa.model.UserFeed;

import valrarix._engine30.AppContext;
import valrarix._engine30.URIParser;
import valrarix._engine30.Utility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Picks one photo and finishes with RESULT_OK; any other way out leaves the RESULT_CANCELED set in
 * onCreate.
 */
@SuppressWarnings("deprecation")
public class PicasaImagesActivity extends Activity implements DialogInterface.OnDismissListener {

	/**
	 * Result extra key holding the chosen image URI string, which is empty when URIParser throws.
	 */
	public static final String INTENT_EXTRA_IMAGE_URI = "picasa_image_uri";

	/**
	 * SharedPreferences key for the last entered user name, used to prefill the dialog on the next
	 * launch.
	 */
	protected static final String PREF_USER_NAME = "pref_picasa_user_name";

	protected static final String SAVE_USER_NAME = "save_user_name";
	protected static final String SAVE_USER_NAME_DIALOG_BUNDLE = "save_user_name_dialog_bundle";
	protected static final String SAVE_ALBUM_COUNT = "save_album_count";
	protected static final String SAVE_GRID_POSITION = "save_grid_position";
	protected static final String SAVE_ALBUM_INDEX = "save_album_index";
	/**
	 * Album keys take the album index as a suffix, photo keys add "_" and the photo index, and
	 * thumbnail keys add a further "_" and the thumbnail index; for example, the second thumbnail
	 * URL of photo 3 in album 0 is stored under "save_album_photo_thumbnail_url_0_3_1".
	 */
	protected static final String SAVE_ALBUM_TITLE = "save_album_title_";
	protected static final String SAVE_ALBUM_FEED_URL = "save_album_feed_url_";
	protected static final String SAVE_ALBUM_PHOTO_COUNT = "save_album_photo_count_";
	protected static final String SAVE_ALBUM_PHOTO_TITLE = "save_album_photo_title_";
	protected static final String SAVE_ALBUM_PHOTO_URL = "save_album_photo_url_";
	protected static final String SAVE_ALBUM_PHOTO_THUMBNAIL_COUNT = "save_album_photo_thumnail_count_";
	protected static final String SAVE_ALBUM_PHOTO_THUMBNAIL_URL = "save_album_photo_thumbnail_url_";
	protected static final String SAVE_ALBUM_PHOTO_THUMBNAIL_WIDTH = "save_album_photo_thumbnail_width_";
	protected static final String SAVE_ALBUM_PHOTO_THUMBNAIL_HEIGHT = "save_album_photo_thumbnail_height_";

	/**
	 * The same two workers run album list fetches, album feed fetches and every thumbnail
	 * download, so queued downloads can delay a feed fetch.
	 */
	protected static final int THREAD_COUNT = 2;
	/**
	 * Compared with the smallest width times height among a photo's thumbnails: 288x288 gives
	 * 82944 and is fetched, while 300x320 gives 96000 and nothing is loaded for that photo.
	 */
	protected static final int THUMBNAIL_MAX_SIZE_BYTES = 90000;
	/**
	 * Capacity of thumbnailQueue; once it is full, the oldest entry is evicted, with its download
	 * cancelled and its map slot deleted, before a new one is added.
	 */
	protected static final int THUMBNAIL_POOL_SIZE = 120;

	/**
	 * Created in onCreate and stopped with shutdownNow in onDestroy; getThumbnail checks
	 * isShutdown before it submits work.
	 */
	protected ExecutorService threadPool;

	protected final HttpTransport transport = AndroidHttp.newCompatibleTransport();

	protected LayoutInflater layoutInflater = null;

	protected ListView albumListView = null;
	protected TextView albumTextView = null;
	/**
	 * One inflated image-list view per album index, all added to the album list layout and shown
	 * one at a time.
	 */
	protected View[] imageListViews = null;

	/**
	 * Filled in album order, so index i matches album i; onSaveInstanceState reads the selected
	 * grid's first visible position from it.
	 */
	protected final ArrayList<GridView> gridViews = new ArrayList<GridView>();

	/**
	 * Thumbnail cache keyed first by album index and then by grid position.
	 */
	protected final SparseArray<SparseArray<ThumbnailInfo>> thumbnails = new SparseArray<SparseArray<ThumbnailInfo>>();
	/**
	 * Kept in least-recently-used order: getThumbnail moves hits to the end, and eviction always
	 * removes index 0.
	 */
	protected final ArrayList<ThumbnailInfo> thumbnailQueue = new ArrayList<ThumbnailInfo>(THUMBNAIL_POOL_SIZE);

	protected ProgressDialog loadingDialog = null;
	/**
	 * Non-null only while the user-name dialog is open; onDismiss clears it.
	 */
	protected UserNameDialog userNameEntryDialog = null;

	/**
	 * Inserted into the feed path "feed/api/user/" + userName.
	 */
	protected String userName = "";

	/**
	 * Null until the user feed is fetched or restored, and stays null when the fetch fails.
	 */
	protected List<AlbumEntry> albums = null;
	/**
	 * Photo list per album index; a null entry means the album's feed has not been loaded yet, so
	 * a click fetches it.
	 */
	protected SparseArray<List<PhotoEntry>> photoLists = new SparseArray<List<PhotoEntry>>();

	/**
	 * -1 while the album list is shown; otherwise the index of the visible photo grid.
	 */
	protected int selectedAlbumIndex = -1;
	/**
	 * First visible grid position restored from saved state, or -1 when there is none.
	 */
	protected int gridPosition = -1;

	/**
	 * Becomes true once at least one album is shown; onBackPressed uses it to decide between going
	 * back to the list and leaving.
	 */
	protected boolean hasImages = false;
	/**
	 * Set when state is saved and cleared in onResume, so a build task that finishes in between
	 * stays away from the UI.
	 */
	protected boolean shutdownInProgress = false;
	/**
	 * Set by a build task that returned early because of shutdownInProgress, so that onResume runs
	 * it again.
	 */
	protected boolean albumBuildStopped = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AppContext.setContext(PicasaImagesActivity.this);
		// The default result, so that leaving without a pick reports cancellation.
		setResult(RESULT_CANCELED);
		threadPool = Executors.newFixedThreadPool(THREAD_COUNT);
		setContentView(R.layout.picasa_album_list);
		layoutInflater = getLayoutInflater();
		final SharedPreferences prefs = getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, VersionDefinition.SHARED_PREFS_MODE);
		// Runs before the user-name check because a restored non-empty userName skips the dialog
		// and goes straight to building albums.
		onLoadInstanceState(icicle);
		albumListView = (ListView)findViewById(R.id.picasa_album_list_view);
		albumTextView = (TextView)findViewById(R.id.picasa_album_list_title);
		// A blank name, including a fresh start, shows the dialog; otherwise the albums are built
		// from restored state or a fresh fetch.
		if (Utility.isStringNullOrEmpty(userName)) {
			final String persistedUserName = prefs.getString(PREF_USER_NAME, "");
			userNameEntryDialog = new UserNameDialog(PicasaImagesActivity.this, persistedUserName);
			// Restores text that was typed into the dialog before the activity was recreated.
			if (icicle != null) {
				final Bundle dialogState = icicle.getBundle(SAVE_USER_NAME_DIALOG_BUNDLE);
				if (dialogState != null) {
					userNameEntryDialog.onRestoreInstanceState(dialogState);
				}
			}
			// Dismissal is the only thing that moves on from here, either to build the albums or
			// to finish.
			userNameEntryDialog.setOnDismissListener(PicasaImagesActivity.this);
			userNameEntryDialog.show();
		} else {
			threadPool.execute(new BuildAlbumImagesTask());
		}
	}

	@Override
	public void onBackPressed() {
		// A hidden album list while images exist means a grid is showing, so back returns to the
		// album list instead of leaving the activity.
		if (albumListView != null && hasImages && albumListView.getVisibility() != View.VISIBLE) {
			runOnUiThread(new Runnable() {
				public void run() {
					albumListView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setVisibility(View.VISIBLE);
					}
					if (imageListViews != null) {
						for (int i = 0; i < imageListViews.length; i++) {
							imageListViews[i].setVisibility(View.GONE);
						}
					}
					// Marks the album list as showing again, so a later saved state records that
					// no album is selected.
					selectedAlbumIndex = -1;
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_USER_NAME, userName);
		outState.putInt(SAVE_ALBUM_INDEX, selectedAlbumIndex);
		// Guards the lookup because the grids may not have been built yet when the state is saved.
		if (selectedAlbumIndex > -1 && selectedAlbumIndex < gridViews.size()) {
			outState.putInt(SAVE_GRID_POSITION, gridViews.get(selectedAlbumIndex).getFirstVisiblePosition());
		}
		// Taken under the monitor that BuildAlbumImagesTask checks, so saving state and the task's
		// shutdown check cannot interleave.
		synchronized (this) {
			if (userNameEntryDialog != null) {
				outState.putBundle(SAVE_USER_NAME_DIALOG_BUNDLE, userNameEntryDialog.onSaveInstanceState());
			}
			if (albums != null) {
				outState.putInt(SAVE_ALBUM_COUNT, albums.size());
				for (int i = 0; i < albums.size(); i++) {
					outState.putString(SAVE_ALBUM_TITLE + i, albums.get(i).title);
					outState.putString(SAVE_ALBUM_FEED_URL + i, albums.get(i).getFeedLink());
					// A null list is saved with count 0; it is restored as null, so the album's
					// feed is fetched again on its next click.
					final List<PhotoEntry> photos = photoLists.get(i);
					if (photos != null) {
						outState.putInt(SAVE_ALBUM_PHOTO_COUNT + i, photos.size());
						for (int j = 0; j < photos.size(); j++) {
							outState.putString(SAVE_ALBUM_PHOTO_TITLE + i + "_" + j, photos.get(j).title);
							// Only the title, content URL and thumbnail URLs and sizes are kept;
							// all other PhotoEntry fields are lost across recreation.
							outState.putString(SAVE_ALBUM_PHOTO_URL + i + "_" + j, photos.get(j).mediaGroup.content.url);
							final List<MediaThumbnail> thumbnails = photos.get(j).mediaGroup.thumbnails;
							if (thumbnails != null) {
								outState.putInt(SAVE_ALBUM_PHOTO_THUMBNAIL_COUNT + i + "_" + j, thumbnails.size());
								for (int k = 0; k < thumbnails.size(); k++) {
									outState.putString(SAVE_ALBUM_PHOTO_THUMBNAIL_URL + i + "_" + j + "_" + k, thumbnails.get(k).url);
									outState.putString(SAVE_ALBUM_PHOTO_THUMBNAIL_WIDTH + i + "_" + j + "_" + k, thumbnails.get(k).width);
									outState.putString(SAVE_ALBUM_PHOTO_THUMBNAIL_HEIGHT + i + "_" + j + "_" + k, thumbnails.get(k).height);
								}
							} else {
								outState.putInt(SAVE_ALBUM_PHOTO_THUMBNAIL_COUNT + i + "_" + j, 0);
							}
						}
					} else {
						outState.putInt(SAVE_ALBUM_PHOTO_COUNT + i, 0);
					}
				}
			} else {
				outState.putInt(SAVE_ALBUM_COUNT, 0);
			}
			// Set under the lock so a BuildAlbumImagesTask still running after state is saved
			// returns without touching the UI. onResume starts it again if this activity returns.
			shutdownInProgress = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (this) {
			shutdownInProgress = false;
			if (albumBuildStopped) {
				albumBuildStopped = false;
				threadPool.execute(new BuildAlbumImagesTask());
			}
		}
	}

	/**
	 * Rebuilds minimal AlbumEntry and PhotoEntry objects from the keys written by
	 * onSaveInstanceState; with no saved state it only resets gridPosition.
	 */
	protected void onLoadInstanceState(Bundle inState) {
		if (inState != null) {
			userName = inState.getString(SAVE_USER_NAME);
			selectedAlbumIndex = inState.getInt(SAVE_ALBUM_INDEX, -1);
			gridPosition = inState.getInt(SAVE_GRID_POSITION, -1);
			int savedAlbumCount = inState.getInt(SAVE_ALBUM_COUNT, 0);
			if (savedAlbumCount > 0) {
				albums = new ArrayList<AlbumEntry>();
				for (int i = 0; i < savedAlbumCount; i++) {
					AlbumEntry album = new AlbumEntry();
					album.title = inState.getString(SAVE_ALBUM_TITLE + i);
					// The saved URL came from getFeedLink, so it is restored as the album's only
					// link, tagged with the feed rel value, for the album click to fetch later.
					Link feedLink = new Link();
					feedLink.rel = "http://schemas.google.com/g/2005#feed";
					feedLink.href = inState.getString(SAVE_ALBUM_FEED_URL + i);
					album.links = new ArrayList<Link>();
					album.links.add(feedLink);
					albums.add(album);
					int photoCount = inState.getInt(SAVE_ALBUM_PHOTO_COUNT + i, 0);
					if (photoCount > 0) {
						List<PhotoEntry> photos = new ArrayList<PhotoEntry>();
						for (int j = 0; j < photoCount; j++) {
							PhotoEntry photo = new PhotoEntry();
							photo.title = inState.getString(SAVE_ALBUM_PHOTO_TITLE + i + "_" + j);
							MediaGroup mediaGroup = new MediaGroup();
							MediaContent mediaContent = new MediaContent();
							mediaContent.url = inState.getString(SAVE_ALBUM_PHOTO_URL + i + "_" + j);
							mediaGroup.content = mediaContent;
							// No default is given, so a missing key reads as 0 and the photo gets
							// a null thumbnail list.
							int thumbnailCount = inState.getInt(SAVE_ALBUM_PHOTO_THUMBNAIL_COUNT + i + "_" + j);
							if (thumbnailCount > 0) {
								List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();
								for (int k = 0; k < thumbnailCount; k++) {
									final MediaThumbnail thumbnail = new MediaThumbnail();
									thumbnail.url = inState.getString(SAVE_ALBUM_PHOTO_THUMBNAIL_URL + i + "_" + j + "_" + k);
									thumbnail.width = inState.getString(SAVE_ALBUM_PHOTO_THUMBNAIL_WIDTH + i + "_" + j + "_" + k);
									thumbnail.height = inState.getString(SAVE_ALBUM_PHOTO_THUMBNAIL_HEIGHT + i + "_" + j + "_" + k);
									thumbnails.add(thumbnail);
								}
								mediaGroup.thumbnails = thumbnails;
							} else {
								mediaGroup.thumbnails = null;
							}
							photo.mediaGroup = mediaGroup;
							photos.add(photo);
						}
						photoLists.put(i, photos);
					} else {
						photoLists.put(i, null);
					}
				}
			}
		} else {
			gridPosition = -1;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (userNameEntryDialog != null) {
			userNameEntryDialog.dismiss();
			userNameEntryDialog = null;
		}
		threadPool.shutdownNow();
	}

	public void onDismiss(DialogInterface dialog) {
		// Reacts only to the user-name dialog, not to the loading dialog.
		if (dialog != null && dialog == userNameEntryDialog) {
			userName = userNameEntryDialog.getText();
			final SharedPreferences prefs = getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, VersionDefinition.SHARED_PREFS_MODE);
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PREF_USER_NAME, userName);
			// Saves the name even when it is empty, as happens when the dialog closes without OK.
			edit.commit();
			// shouldEndActivity stays true unless OK was pressed with non-empty text, so any other
			// way of closing the dialog ends the activity.
			if (userNameEntryDialog.getShouldEndActivity()) {
				finish();
			} else {
				threadPool.execute(new BuildAlbumImagesTask());
			}
			userNameEntryDialog = null;
		}
	}

	/**
	 * Returns the cached drawable or null; on a miss it picks a thumbnail URL and submits a
	 * ThumbnailTask whose callback stores the result and redraws the album's grid, so getView runs
	 * again and finds the hit.
	 */
	public synchronized Drawable getThumbnail(PhotoEntry photo, int albumID, int position) {
		String url = null;
		SparseArray<ThumbnailInfo> albumThumbnails = thumbnails.get(albumID);
		if (albumThumbnails == null) {
			albumThumbnails = new SparseArray<ThumbnailInfo>();
			thumbnails.put(albumID, albumThumbnails);
		}
		ThumbnailInfo thumbnail = albumThumbnails.get(position);
		if (thumbnail != null) {
			// A hit moves to the end of the queue; a pending or failed entry (null drawable) is
			// removed and falls through, so a fresh request replaces its map slot.
			thumbnailQueue.remove(thumbnail);
			if (thumbnail.thumbnail != null) {
				thumbnailQueue.add(thumbnail);
				return thumbnail.thumbnail;
			}
		}
		if (photo != null) {
			final List<MediaThumbnail> mediaThumbnails = photo.mediaGroup.thumbnails;
			if (mediaThumbnails != null) {
				// Chooses the smallest advertised area: with 72x72, 144x144 and 288x288 it picks
				// index 0 with area 5184. Sizes that fail to parse stay 0 and are skipped.
				int bestSize = 0;
				int bestIndex = -1;
				for (int i = 0; i < mediaThumbnails.size(); i++) {
					final MediaThumbnail mediaThumbnail = mediaThumbnails.get(i);
					if (mediaThumbnail != null) {
						int width = 0;
						int height = 0;
						try {
							width = Integer.parseInt(mediaThumbnail.width);
							height = Integer.parseInt(mediaThumbnail.height);
						} catch (Exception e) {
						}
						if (width > 0 && height > 0) {
							if (bestSize == 0 || width * height < bestSize) {
								bestSize = width * height;
								bestIndex = i;
							}
						}
					}
				}
				// bestIndex stays -1 when no thumbnail has valid sizes, leaving url null so
				// nothing is downloaded.
				if (bestIndex != -1 && bestSize <= THUMBNAIL_MAX_SIZE_BYTES) {
					MediaThumbnail mediaThumbnail = mediaThumbnails.get(bestIndex);
					url = mediaThumbnail.url;
				}
			}
		}
		if (!threadPool.isShutdown() && !Utility.isStringNullOrEmpty(url)) {
			// Evicts the oldest entries until there is room, then submits one download and leaves
			// the loop.
			while (true) {
				if (thumbnailQueue.size() >= THUMBNAIL_POOL_SIZE) {
					final ThumbnailInfo t = thumbnailQueue.get(0);
					if (t.loadingTask != null) {
						// cancel(false) stops a queued download but lets one already running
						// finish; its callback then finds no slot and adds a new entry.
						t.loadingTask.cancel(false);
					}
					thumbnailQueue.remove(t);
					SparseArray<ThumbnailInfo> deleteAlbumThumbnails = thumbnails.get(t.albumID);
					deleteAlbumThumbnails.delete(t.index);
				} else {
					final SparseArray<ThumbnailInfo> newAlbumThumbnails = albumThumbnails;
					final Future<?> f = threadPool.submit(new ThumbnailTask(url, new ThumbnailLoadedCallback() {
						// Runs on a worker thread; a null drawable here means the download failed,
						// and the stored null makes the next getThumbnail retry.
						public void thumbnailLoaded(Drawable thumbnail) {
							synchronized (PicasaImagesActivity.this) {
								ThumbnailInfo thumb =  newAlbumThumbnails.get(position);
								// The pending entry was evicted while downloading, so room is made
								// again and a new entry is added to both the map and the queue.
								if (thumb == null) {
									while (thumbnailQueue.size() >= THUMBNAIL_POOL_SIZE) {
										final ThumbnailInfo t = thumbnailQueue.get(0);
										if (t.loadingTask != null) {
											t.loadingTask.cancel(false);
										}
										thumbnailQueue.remove(t);
										SparseArray<ThumbnailInfo> deleteAlbumThumbnails = thumbnails.get(t.albumID);
										deleteAlbumThumbnails.delete(t.index);
									}
									thumb =  new ThumbnailInfo();
									thumb.albumID = albumID;
									thumb.index = position;
									thumb.thumbnail = thumbnail;
									thumb.loadingTask = null;
									newAlbumThumbnails.put(position, thumb);
									thumbnailQueue.add(thumb);
								} else {
									thumb.thumbnail = thumbnail;
									thumb.loadingTask = null;
								}
								// Grid changes must run on the UI thread; invalidateViews rebinds
								// the cells so they pick up the cached drawable.
								runOnUiThread(new Runnable() {
									public void run() {
										GridView gv = (GridView)imageListViews[albumID].findViewById(R.id.image_list_grid);
										gv.invalidateViews();
									}
								});
							}
						}
					}));
					// The pending entry counts toward the pool size and holds the Future, so
					// eviction can cancel it.
					final ThumbnailInfo pendingThumbnail = new ThumbnailInfo();
					pendingThumbnail.albumID = albumID;
					pendingThumbnail.index = position;
					pendingThumbnail.thumbnail = null;
					pendingThumbnail.loadingTask = f;
					albumThumbnails.put(position, pendingThumbnail);
					thumbnailQueue.add(pendingThumbnail);
					break;
				}
			}
		}
		// A null return makes ImageListAdapter show the loading placeholder until the callback
		// redraws the grid.
		return null;
	}

	/**
	 * Runs on the thread pool: shows a spinner, fetches the user feed unless albums were restored,
	 * then builds the views on the UI thread.
	 */
	protected class BuildAlbumImagesTask implements Runnable {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Dismisses any earlier spinner, which is left open when a previous run
					// stopped at the shutdown check below.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					loadingDialog = new ProgressDialog(PicasaImagesActivity.this);
					loadingDialog.setMessage(AppContext.getResources().getString(R.string.images_loading));
					loadingDialog.setCancelable(false);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.show();
				}
			});
			// Restored albums skip the network; only a fresh start or a failed earlier fetch calls
			// the user feed.
			if (albums == null) {
				final PicasaClient client = new PicasaClient(transport.createRequestFactory());
				client.setApplicationName("KF-PhotosphereLiveWallpaper");
				final PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/" + userName);
				UserFeed userFeed;
				try {
					userFeed = client.executeGetUserFeed(url);
					albums = userFeed.albums;
				} catch (Exception e) {
					e.printStackTrace();
					albums = null;
				}
				if (albums != null) {
					for (int i = 0; i < albums.size(); i++) {
						// Marks every album's photos as not loaded, so the first click on an album
						// fetches its feed.
						photoLists.put(i, null);
					}
				}
			}
			// A local copy so the adapter and the UI runnable see the list as it was at this
			// point.
			final List<AlbumEntry> albums = PicasaImagesActivity.this.albums;
			final AlbumListAdapter aa = new AlbumListAdapter(albums);
			synchronized (PicasaImagesActivity.this) {
				// When state was saved in the meantime, the task records that it stopped and
				// returns with its spinner still showing; onResume starts a new run.
				if (shutdownInProgress) {
					albumBuildStopped = true;
					return;
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					final int albumCount = aa.getCount();
					// One album or more shows the album list. Zero albums fall through to the
					// no-images text.
					if (albumCount > 0) {
						hasImages = true;
						final RelativeLayout albumListLayout = (RelativeLayout)findViewById(R.id.picasa_album_list_layout);
						boolean setGridViewVisible = false;
						albumTextView.setVisibility(View.GONE);
						albumListView.setVisibility(View.GONE);
						albumListView.setAdapter(aa);
						// A new view array each run; indexes match album positions, which the
						// click listeners and the thumbnail callback use.
						imageListViews = new View[albumCount];
						for (int i = 0; i < albumCount; i++) {
							final String albumName = (String)aa.getItem(i);
							final List<PhotoEntry> photos = photoLists.get(i);
							imageListViews[i] = layoutInflater.inflate(R.layout.picasa_image_list, null);
							final GridView gv = (GridView)imageListViews[i].findViewById(R.id.image_list_grid);
							// Albums whose photos aren't loaded get no adapter until
							// AlbumItemClickListener sets one.
							if (photos == null) {
								gv.setAdapter(null);
							} else {
								gv.setAdapter(new ImageListAdapter(i, photos));
							}
							gv.setOnItemClickListener(new ImageListItemClickListener());
							synchronized (PicasaImagesActivity.this) {
								gridViews.add(gv);
							}
							TextView heading = (TextView)imageListViews[i].findViewById(R.id.image_album_name);
							heading.setText(AppContext.getResources().getString(R.string.image_album) + " " + albumName);
							// Reopens the album that was showing before recreation and scrolls
							// back to the saved position when it is still within the grid.
							if (i == selectedAlbumIndex) {
								setGridViewVisible = true;
								imageListViews[i].setVisibility(View.VISIBLE);
								if (gridPosition > -1 && gridPosition < gv.getCount()) {
									gv.setSelection(gridPosition);
								}
							} else {
								imageListViews[i].setVisibility(View.GONE);
							}
							albumListLayout.addView(imageListViews[i]);
						}
						// A restored index that matched no album falls back to the album list with
						// no selection.
						if (!setGridViewVisible) {
							selectedAlbumIndex = -1;
							albumTextView.setVisibility(View.VISIBLE);
							albumListView.setVisibility(View.VISIBLE);
						}
						albumListView.setOnItemClickListener(new AlbumItemClickListener());
					} else {
						((TextView)findViewById(R.id.image_no_images_text)).setVisibility(View.VISIBLE);
						albumListView.setVisibility(View.GONE);
						albumTextView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Asks for the user name; the OK button closes it only when text has been entered.
	 */
	protected class UserNameDialog extends AlertDialog {

		protected static final String SAVE_EDIT_TEXT = "save_user_name_dialog_edit_text";

		/**
		 * True unless OK closed the dialog with a name; onDismiss finishes the activity while it
		 * is true.
		 */
		protected boolean shouldEndActivity = true;

		protected final EditText editText;

		public UserNameDialog(Context context, String persistedUserName) {
			super(context);
			editText = new EditText(context);
			editText.setSingleLine();
			if (!Utility.isStringNullOrEmpty(persistedUserName)) {
				editText.setText(persistedUserName);
			}
			setTitle(R.string.picasa_user_name_dialog_title);
			setView(editText);
			// Registered with a null listener and rewired in onStart, because an AlertDialog
			// button listener set here would close the dialog even when the text is empty.
			setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), (DialogInterface.OnClickListener)null);
			// Shows the soft keyboard when the dialog appears, so the name can be typed right
			// away.
			setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager)PicasaImagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

		public String getText() {
			return editText.getText().toString();
		}

		public boolean getShouldEndActivity() {
			return shouldEndActivity;
		}

		@Override
		protected void onStart() {
			super.onStart();
			// getButton returns the button only once the dialog has been created, which is why the
			// listener is set in onStart and not in the constructor.
			final Button buttonOK = getButton(DialogInterface.BUTTON_POSITIVE);
			buttonOK.setOnClickListener(new OKListener());
		}

		@Override
		public Bundle onSaveInstanceState() {
			// Adds the typed text to the dialog's own saved state; the activity stores this bundle
			// under SAVE_USER_NAME_DIALOG_BUNDLE.
			Bundle bundle = super.onSaveInstanceState();
			bundle.putString(SAVE_EDIT_TEXT, getText());
			return bundle;
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			if (savedInstanceState != null) {
				final String userName = savedInstanceState.getString(SAVE_EDIT_TEXT);
				if (!Utility.isStringNullOrEmpty(userName)) {
					editText.setText(userName);
				}
			}
		}

		// Only closes the dialog once a user name has been entered
		private class OKListener implements android.view.View.OnClickListener {

			public void onClick(View v) {
				final String text = getText();
				if (!Utility.isStringNullOrEmpty(text)) {
					shouldEndActivity = false;
					dismiss();
				}
			}
		}
	}

	/**
	 * Lists album titles by position; getItem returns the title string, and getItemId returns the
	 * position, which AlbumItemClickListener uses as the album index.
	 */
	protected class AlbumListAdapter extends BaseAdapter {

		protected final List<AlbumEntry> albums;
		protected final int albumCount;

		public AlbumListAdapter(List<AlbumEntry> albums) {
			this.albums = albums;
			if (albums != null) {
				albumCount = albums.size();
			} else {
				albumCount = 0;
			}
		}

		public int getCount() {
			return albumCount;
		}

		public Object getItem(int position) {
			String title = null;
			if (albums != null) {
				final AlbumEntry album = albums.get(position);
				title = album.title;
			}
			return title;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout textLayout;
			if (convertView == null) {
				textLayout = (LinearLayout)layoutInflater.inflate(R.layout.picasa_album_list_item, null);
			} else {
				textLayout = (LinearLayout)convertView;
			}
			final TextView tv = (TextView)textLayout.findViewById(R.id.picasa_album_list_text);
			tv.setText((String)getItem(position));
			return textLayout;
		}
	}

	/**
	 * Backs one album's photo grid; albumID is the album index used as the first key of the
	 * thumbnail cache.
	 */
	protected class ImageListAdapter extends BaseAdapter {

		protected final int albumID;
		protected final List<PhotoEntry> photos;

		public ImageListAdapter(int albumID, List<PhotoEntry> photos) {
			this.albumID = albumID;
			this.photos = photos;
		}

		public int getCount() {
			return photos != null ? photos.size() : 0;
		}

		public Object getItem(int position) {
			return photos != null ? photos.get(position) : null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Asks getThumbnail each time a cell is bound, so cells show the loading drawable until
		 * the download callback redraws the grid.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout imageLayout;
			if (convertView == null) {
				imageLayout = (LinearLayout)layoutInflater.inflate(R.layout.picasa_image_list_image, null);
			} else {
				imageLayout = (LinearLayout)convertView;
			}
			final ImageView imageView = (ImageView)imageLayout.findViewById(R.id.image_list_image_view);
			Drawable thumbnail = getThumbnail((PhotoEntry)getItem(position), albumID, position);
			if (thumbnail == null) {
				imageView.setBackgroundResource(R.drawable.thumb_loading);
			} else {
				imageView.setBackgroundDrawable(thumbnail);
			}
			imageView.setAdjustViewBounds(true);
			return imageLayout;
		}
	}

	/**
	 * Called once per ThumbnailTask on its worker thread, with null when nothing could be loaded.
	 */
	protected interface ThumbnailLoadedCallback {

		public void thumbnailLoaded(Drawable thumbnail);
	}

	/**
	 * Downloads and decodes one image, pads it to a square and hands the drawable, or null, to the
	 * callback.
	 */
	protected class ThumbnailTask implements Runnable {

		protected final String url;
		protected final ThumbnailLoadedCallback callback;

		public ThumbnailTask(String url, ThumbnailLoadedCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		public void run() {
			Bitmap thumbnail = null;
			if (!Utility.isStringNullOrEmpty(url)) {
				try {
					final HttpURLConnection httpConnection = (HttpURLConnection)new URL(url).openConnection();
					httpConnection.connect();
					InputStream inStream = httpConnection.getInputStream();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// decodeStream returns null for data it cannot decode; that case is reported
					// to the callback like a failed download.
					thumbnail = BitmapFactory.decodeStream(inStream, null, options);
					inStream.close();
					httpConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (thumbnail != null) {
				final int width = thumbnail.getWidth();
				final int height = thumbnail.getHeight();
				// Pad non-square thumbnails to a centered square on black
				if (width != height) {
					int newWidth = width;
					int newHeight = height;
					int leftOffset = 0;
					int topOffset = 0;
					Bitmap oldThumbnail = thumbnail;
					// A 200x150 image becomes 200x200 with topOffset (200-150)/2 = 25; a 150x200
					// image becomes 200x200 with leftOffset 25.
					if (width > height) {
						newHeight = width;
						topOffset = (newHeight - height) / 2;
					} else {
						newWidth = height;
						leftOffset = (newWidth - width) / 2;
					}
					thumbnail = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(thumbnail);
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, newWidth, newHeight, paint);
					canvas.drawBitmap(oldThumbnail, leftOffset, topOffset, paint);
					// The unpadded bitmap has been copied onto the new one, so its pixels are
					// released at once.
					oldThumbnail.recycle();
				}
				callback.thumbnailLoaded(new BitmapDrawable(AppContext.getResources(), thumbnail));
			} else {
				callback.thumbnailLoaded(null);
			}
		}
	}

	/**
	 * Holds the Future while a download is pending, and the drawable once loaded (still null after
	 * a failure); albumID and index locate the entry's slot for eviction.
	 */
	protected class ThumbnailInfo {

		public Future<?> loadingTask;
		public Drawable thumbnail;
		public int albumID;
		public int index;
	}

	protected class AlbumItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		/**
		 * id equals the position because AlbumListAdapter returns the position as the item id.
		 */
		public void onItemClick(AdapterView parent, View v, final int position, final long id) {
			final List<PhotoEntry> photos = photoLists.get((int)id);
			// Photos already loaded or restored: show the grid right away, setting an adapter if
			// the grid has none.
			if (photos != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						selectedAlbumIndex = position;
						albumListView.setVisibility(View.GONE);
						albumTextView.setVisibility(View.GONE);
						final GridView gv = (GridView)imageListViews[position].findViewById(R.id.image_list_grid);
						if (gv.getAdapter() == null) {
							gv.setAdapter(new ImageListAdapter((int)id, photos));
						}
						imageListViews[position].setVisibility(View.VISIBLE);
					}
				});
			} else {
				// Photos not yet loaded: show a spinner and fetch the album feed on the thread
				// pool.
				final AlbumEntry album = albums.get((int)id);
				runOnUiThread(new Runnable() {
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						loadingDialog = new ProgressDialog(PicasaImagesActivity.this);
						loadingDialog.setMessage(AppContext.getResources().getString(R.string.images_loading));
						loadingDialog.setCancelable(false);
						loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadingDialog.show();
					}
				});
				threadPool.execute(new Runnable() {
					public void run() {
						final PicasaClient client = new PicasaClient(transport.createRequestFactory());
						client.setApplicationName("KF-PhotosphereLiveWallpaper");
						List<PhotoEntry> photos = null;
						try {
							// Requests the feed URL taken from the album entry, either from the
							// user feed or as restored from saved state.
							final AlbumFeed albumFeed = client.executeGetAlbumFeed(new PicasaUrl(album.getFeedLink()));
							if (albumFeed != null) {
								photos = albumFeed.photos;
							}
						} catch (Exception e) {}
						// Stored on the worker thread so the next click on this album uses the
						// loaded list without fetching.
						photoLists.put((int)id, photos);
						if (photos != null) {
							final List<PhotoEntry> newPhotos = photos;
							runOnUiThread(new Runnable() {
								public void run() {
									selectedAlbumIndex = position;
									albumListView.setVisibility(View.GONE);
									albumTextView.setVisibility(View.GONE);
									final GridView gv = (GridView)imageListViews[position].findViewById(R.id.image_list_grid);
									gv.setAdapter(new ImageListAdapter((int)id, newPhotos));
									imageListViews[position].setVisibility(View.VISIBLE);
								}
							});
						}
						// Runs whether or not the fetch succeeded, so the spinner is always
						// closed.
						runOnUiThread(new Runnable() {
							public void run() {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
									loadingDialog = null;
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Returns the clicked photo's content URL, rewritten by URIParser, in the result intent and
	 * ends the activity.
	 */
	protected class ImageListItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView parent, View v, int position, long id) {
			final PhotoEntry photo = (PhotoEntry)parent.getAdapter().getItem(position);
			if (photo != null) {
				String uri = "";
				try {
					uri = URIParser.parse(photo.mediaGroup.content.url, new URIParser() {

						// Inserts an "/s0" segment before the file name unless it is already there
						@Override
						protected String processPath(String path) {
							// For example "/a/b/photo.jpg" becomes "/a/b/s0/photo.jpg", while
							// "/a/s0/photo.jpg" is returned unchanged.
							if (Utility.isStringNullOrEmpty(path)) {
								return null;
							}
							int slashPosition = path.lastIndexOf("/");
							if (slashPosition > -1 && !path.substring(0, slashPosition).endsWith("/s0")) {
								return path.substring(0, slashPosition) + "/s0" + path.substring(slashPosition);
							}
							return path;
						}
					}).toString();
				} catch (Exception e) {}
				final Intent resultIntent = new Intent();
				resultIntent.putExtra(INTENT_EXTRA_IMAGE_URI, uri);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	}
}
