/*
 * Lists the device's videos from MediaStore in a staggered grid. It also lets the user record a
 * new video with the camera and passes a recorded file on to the upload settings screen. onCreate
 * sets up the toolbar, the camera button and swipe-to-refresh, and loads the list only when
 * storage permission is already held; otherwise it asks, and onRequestPermissionsResult loads the
 * list on grant or finishes the activity on refusal. Recording runs createVideoUri, then the
 * capture launcher, then cameraResultCallback, which resolves the new entry to a file path, starts
 * UploadSettingsActivity and reloads the list. destinationUri and isRefreshing carry state between
 * these callbacks.
 */
package com.pelrifen.echoupload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrifen.echoupload.adapters.SelectVideoGridAdapter;
import com.pelrifen.echoupload.model.SystemVideo;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.PermissionUtil;
import com.pelrifen.echoupload.utils.TextFormat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SelectVideoActivity extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback {

	private final String TAG = "SelectVideoActivity";

	/**
	 * Fetched once when the class loads and reused for every permission check and request in this
	 * activity.
	 */
	private static final String[] PERMISSIONS_STORAGE = PermissionUtil.storagePermissionsForBuild();
	/**
	 * Request code matched in onRequestPermissionsResult; results carrying any other code go to
	 * the superclass.
	 */
	private static final int REQUEST_STORAGE = 1;
	private View mLayout;

	/**
	 * Notice layout shown instead of the grid when a reload finds no supported videos.
	 */
	private LinearLayout _overlayLayout;
	RecyclerView _recyclerView;
	private String _selectedContentType;

	private SwipeRefreshLayout _swypeRefreshLayout;
	/**
	 * Set by the swipe listener so refreshVideoList knows to stop the spinner; nothing resets it,
	 * so every later reload also calls setRefreshing(false).
	 */
	private boolean isRefreshing;
	/**
	 * MediaStore row created by createVideoUri just before the camera launches;
	 * cameraResultCallback reads it back, so it must be assigned before launch.
	 */
	Uri destinationUri = null;

	/**
	 * On a successful capture, any exception while resolving the new video and starting the upload
	 * screen is logged and swallowed, so the list reload below still runs. The permission check is
	 * repeated before reloading because the query needs storage access. A cancelled capture is
	 * only logged.
	 */
	private final ActivityResultCallback<Boolean> cameraResultCallback = captured -> {
		if (captured) {
			try {
				ApplicationContext.ApiLogger.logString("Video saved to: " + destinationUri);
				launchUploadSettingsActivity(destinationUri);
			} catch (Exception ex) {
				ApplicationContext.ApiLogger.logString("Video really fubar... saved but I don't know where. Alert the user maybe");
			}

			if (PermissionUtil.storagePermissionsNotGranted(this, PERMISSIONS_STORAGE)) {
				requestStoragePermissions();
			} else {
				ApplicationContext.ApiLogger.logString("Storage Already Granted");
				refreshVideoList();
			}
		} else {
			ApplicationContext.ApiLogger.logString("Video not captured.");
		}
	};

	/**
	 * Registered as a field initializer so registration happens before the activity reaches
	 * STARTED, which the Activity Result API requires.
	 */
	private final ActivityResultLauncher<Uri> takeVideoLauncher = registerForActivityResult(
			new CaptureVideoWithQualityExtra(), cameraResultCallback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_video);
		mLayout = findViewById(R.id.videoSelectRoot);

		Toolbar toolbar = (Toolbar) findViewById(R.id.videoSelectToolbar);
		setSupportActionBar(toolbar);

		// Enables the Up arrow; onOptionsItemSelected answers android.R.id.home by finishing.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		_overlayLayout = (LinearLayout) this.findViewById(R.id.selectVideoNotificationLayout);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.select_video_view_fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchCamera();
			}
		});

		// Check for storage permissions
		if (PermissionUtil.storagePermissionsNotGranted(this, PERMISSIONS_STORAGE)) {
			requestStoragePermissions();
		} else {
			ApplicationContext.ApiLogger.logString("Storage Already Granted");
			refreshVideoList();
		}

		// Installed whichever way the permission came, so a swipe reloads the list.
		_swypeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.selectVideoListRefresh);
		// Each swipe reruns the whole MediaStore query and rebuilds the adapter.
		_swypeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRefreshing = true;
				refreshVideoList();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		ApplicationContext.saveUserData();
	}

	private void requestStoragePermissions() {
		// When a rationale is due, the request is deferred until the user taps OK on an indefinite
		// snackbar; otherwise it is made at once. Either way the answer arrives in
		// onRequestPermissionsResult under REQUEST_STORAGE.
		if (PermissionUtil.shouldShowStorageRationale(this, PERMISSIONS_STORAGE)) {
			Snackbar.make(mLayout, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.generic_dialog_ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(SelectVideoActivity.this, PERMISSIONS_STORAGE,
									REQUEST_STORAGE);
						}
					}).show();
		} else {
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
		}
	}

	/**
	 * Builds one SystemVideo per MediaStore row, newest first. It keeps only rows whose file
	 * extension is mp4, m4v, 3gp or avi, then swaps in a new adapter and sets the overlay's
	 * visibility. Rows with a null id are skipped. A row that throws while being read is logged
	 * and dropped, and the loop carries on with the next row.
	 */
	private void refreshVideoList() {
		ArrayList<SystemVideo> list = new ArrayList<>();
		String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
								MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED,
								MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION };

		// From Android Q the primary external volume is named explicitly; older releases use the
		// legacy external collection.
		Uri url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
				: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		String order = MediaStore.Video.Media.DATE_ADDED + " DESC";

		CursorLoader cursorLoader = new CursorLoader(this, url, projection, null, null, order);

		// loadInBackground is called directly, so the query runs on the calling thread, here the
		// UI thread.
		Cursor cur = cursorLoader.loadInBackground();
		int video_column_index = cur.getColumnIndex(MediaStore.Video.Media._ID);

		while (cur.moveToNext()) {
			SystemVideo video = new SystemVideo();
			video.ID = cur.getString(cur.getColumnIndex(MediaStore.Video.Media._ID));
			if (video.ID != null) {
				video.Duration = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
				try {
					video.URI = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
					video.FileName = Uri.parse(video.URI).getLastPathSegment();

					long id = cur.getLong(video_column_index);
					video.MediaUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
															  id).toString();

					video.DisplayName = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					video.Resolution = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.RESOLUTION));

					try {
						// Extension after the last dot, lowercased: "clip.MP4" gives "mp4". A name
						// without a dot makes lastIndexOf return -1, so the whole name ("clip") is
						// kept and later fails the filter. A null FileName throws and is caught
						// below.
						video.ContentType = video.FileName.substring(video.FileName.lastIndexOf(".") + 1).toLowerCase();
						File videoFile = new File(video.URI);
						// File.lastModified returns 0 for a missing file, so such a row is dated
						// at the epoch instead of failing.
						Date lastModified = new Date(videoFile.lastModified());
						video.FileDate = TextFormat.getVideoTimeFormat().format(lastModified);

						ApplicationContext.ApiLogger.logString("Adding File:    " + video.FileName);
						ApplicationContext.ApiLogger.logString("---DisplayName: " + video.DisplayName);
						ApplicationContext.ApiLogger.logString("---Duration:    " + video.Duration);
						ApplicationContext.ApiLogger.logString("---Resolution:  " + video.Resolution);
						ApplicationContext.ApiLogger.logString("---ContentType: " + video.ContentType);
						ApplicationContext.ApiLogger.logString("---Date: " + video.FileDate);

						if (video.ContentType.equals("mp4") || video.ContentType.equals("m4v") ||
							video.ContentType.equals("3gp") || video.ContentType.equals("avi")) {
							list.add(video);
						} else {
							ApplicationContext.ApiLogger.logString("Skipping Unsupported File [" + video.FileName + "]");
						}
					} catch (Exception ex) {
						ApplicationContext.ApiLogger.logString("Error Parsing Content Type for [" + video.FileName + "]" + ex.getMessage());
					}
				} catch (Exception ex) {
					ApplicationContext.ApiLogger.logString("Error accessing video [" + video.FileName + "]" + ex.getMessage());
				}
			} else {
				ApplicationContext.ApiLogger.logString("Found null video id from media query.. skipped");
			}
		}
		// Closed only after the loop, since every read above goes through this cursor.
		cur.close();

		// Looked up on each reload; updateLayoutManager uses this field, so this assignment must
		// come first.
		_recyclerView = (RecyclerView) findViewById(R.id.selectVideoList);
		updateLayoutManager();

		// The adapter is replaced only when something was found. An empty result just shows the
		// overlay.
		if (list.size() > 0) {
			_overlayLayout.setVisibility(View.GONE);
			SelectVideoGridAdapter ada = new SelectVideoGridAdapter(this, list);

			//Adding adapter to recyclerview
			_recyclerView.setAdapter(ada);
		} else {
			_overlayLayout.setVisibility(View.VISIBLE);
		}

		// Stops the swipe spinner once the new data is bound.
		if (isRefreshing) {
			_swypeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-picks the column count for the new orientation or screen size.
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		updateLayoutManager();
	}

	/**
	 * Columns by configuration: xlarge portrait 3, xlarge landscape 4, other portrait 2, other
	 * landscape 3, undefined orientation 2. A fresh layout manager is installed on every call.
	 */
	private void updateLayoutManager() {
		_recyclerView.setHasFixedSize(true);
		_recyclerView.setItemAnimator(null);

		Configuration cfg = this.getResources().getConfiguration();

		if ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE &&
			cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			_recyclerView.setLayoutManager(getLayoutManager(3));
		} else if ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE &&
				   cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_recyclerView.setLayoutManager(getLayoutManager(4));
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			_recyclerView.setLayoutManager(getLayoutManager(2));
		} else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_recyclerView.setLayoutManager(getLayoutManager(3));
		} else {
			_recyclerView.setLayoutManager(getLayoutManager(2));
		}
	}

	private StaggeredGridLayoutManager getLayoutManager(int numCols) {
		StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(numCols, StaggeredGridLayoutManager.VERTICAL);
		// Lets the staggered grid move items between spans to close gaps left by items of uneven
		// height.
		lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		return lm;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_video, menu);
		// The uploads action is hidden and disabled on devices that report no camera.
		MenuItem p = menu.findItem(R.id.action_uploads);
		if (!checkCameraHardware(this)) {
			p.setEnabled(false);
			p.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_uploads) {
			startNewIntent(UploadMediaActivity.class);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startNewIntent(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	/**
	 * Inserts an empty MediaStore row for the camera to write into and returns its Uri. The name
	 * comes from the current time in milliseconds, e.g. 12345 gives "camera-12345.mp4"; Locale.US
	 * keeps the digits ASCII. ContentResolver.insert can return null if the row is not created.
	 */
	private Uri createVideoUri() {
		String videoName = String.format(Locale.US, "camera-%d.mp4",
										 System.currentTimeMillis());
		Uri url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
				: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentValues videoCV = new ContentValues();
		videoCV.put(MediaStore.Video.Media.DISPLAY_NAME, videoName);

		return this.getContentResolver().insert(url, videoCV);
	}

	/**
	 * Does nothing on devices without any camera. The analytics event is sent before the capture
	 * starts.
	 */
	private void launchCamera() {
		if (checkCameraHardware(this)) {
			Analytics.sendAnalyticData("interaction", "Button_Click", "Camera");
			destinationUri = createVideoUri();
			takeVideoLauncher.launch(destinationUri);
		}
	}

	/**
	 * Resolves the content Uri to a file path, takes its last segment as the filename and its
	 * extension as the content type. It starts UploadSettingsActivity only for the same four
	 * extensions that refreshVideoList accepts. An empty path from convertMediaUriToPath yields an
	 * empty extension, so no activity starts.
	 */
	private void launchUploadSettingsActivity(Uri video) {
		String videoFileString = convertMediaUriToPath(video);
		String videoFilename = Uri.parse(videoFileString).getLastPathSegment();
		String videoFile = null;

		try {
			_selectedContentType = videoFileString.substring(videoFileString.lastIndexOf(".") + 1).toLowerCase();
			if (_selectedContentType.equals("mp4") || _selectedContentType.equals("m4v") || _selectedContentType.equals("3gp") || _selectedContentType.equals("avi")) {
				videoFile = videoFileString;
				ApplicationContext.ApiLogger.logString("Retrieved Video: " + videoFile);
				ApplicationContext.ApiLogger.logString("Retrieved Filename: " + videoFilename);
				ApplicationContext.ApiLogger.logString("Retrieved Content Type: " + _selectedContentType);
			} else {
				ApplicationContext.ApiLogger.logString("Skipping Unsupported File [" + videoFilename + "]");
			}
		} catch (Exception ex) {
			ApplicationContext.ApiLogger.logString("Error Parsing Content Type for [" + videoFilename + "]" + ex.getMessage());
		}

		if (videoFile != null) {
			Intent intent = new Intent(this, UploadSettingsActivity.class);
			// These extra keys must match the ones UploadSettingsActivity reads; the file path and
			// the original content Uri are both passed.
			intent.putExtra("videoFile", videoFile);
			intent.putExtra("videoFilename", videoFilename);
			intent.putExtra("videoContentUri", video.toString());
			intent.putExtra("VideoContentType", _selectedContentType);
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_STORAGE) {
			ApplicationContext.ApiLogger.logString("Received response for storage permissions request.");

			// Multiple storage permissions may have been requested, so all of them need to be
			// checked.
			if (PermissionUtil.verifyPermissions(grantResults)) {
				// All required permissions have been granted, load the video list.
				refreshVideoList();
			} else {
				ApplicationContext.ApiLogger.logString("Storage permissions were NOT granted.");
				Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
				// A refusal closes the screen, since without storage access there is no list to
				// show.
				finish();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * FEATURE_CAMERA_ANY is true if the device has a camera facing either way.
	 */
	private boolean checkCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Reads the DATA column of the single row behind the Uri. DATA is inherited from MediaColumns,
	 * so the Images constant names the same column for video rows. Only NullPointerException is
	 * caught, as when query returns a null cursor; in that case the method returns "".
	 */
	private String convertMediaUriToPath(Uri uri) {
		String path = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
		} catch (NullPointerException e) {
			ApplicationContext.ApiLogger.logString("convertMediaUriToPath error: " + e.getMessage());
		}

		return path;
	}
}
