/*
 * Shows one video handed to the app, either by a share intent or by extras from another screen,
 * and uploads it on request. onCreate sets up the toolbar and calls InitializeUploadInterface,
 * which wires touch-to-play, the publish button and the network warnings, then fills the
 * _selected* fields from the intent. checkSelectedMedia rejects missing or app-private files, asks
 * for storage permission if needed, and then loadSelectedMedia shows the file's date and duration.
 * Publishing submits a credential fetch whose result comes back through AmazonCredentialHandler,
 * which starts the upload, adds it to a shared list and moves on to UploadMediaActivity.
 */
package com.pelrifen.echoupload;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import com.pelrifen.alplib.models.AmazonCredentials;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.echoupload.networking.Connectivity;
import com.pelrifen.echoupload.networking.amazon.FileUpload;
import com.pelrifen.echoupload.networking.amazon.GetAmazonUploadCredentials;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;
import com.pelrifen.echoupload.utils.PermissionUtil;
import com.pelrifen.echoupload.utils.TextFormat;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Implements the permission callback so the storage request from requestStoragePermissions comes
 * back to onRequestPermissionsResult in this class.
 */
public class UploadSettingsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final String TAG = "UploadSettingsActivity";
    private ApplicationContext _myGlobalContext;
    private Intent _intent;
    /**
     * On-disk path of the chosen video; null after intent parsing means no usable media, and
     * checkSelectedMedia then shows the unavailable dialog and finishes.
     */
    private String _selectedFilename;
    private String _selectedFile;
    private String _selectedContentType;
    /**
     * Parsed with Uri.parse in loadSelectedMedia for both playback and metadata, so it must be set
     * whenever _selectedFile is non-null.
     */
    private String _selectedContentUri; // for media retriever.


    private VideoView _videoView;
    private TextView _videoOverlay;

    /**
     * Built while the activity is constructed on the main thread, so the delayed runnable that
     * clears the touch flag runs on the UI thread.
     */
    private final Handler _mHandler = new Handler();
    /**
     * False until the first touch; that touch always starts playback rather than toggling it.
     */
    private boolean _bVideoStarted = false;
    /**
     * Debounce flag: set on the first event of a touch and cleared 100 ms later, so the rest of
     * that gesture's events are ignored.
     */
    private boolean _bVideoIsBeingTouched = false;

    // Storage permissions
    private static final int REQUEST_STORAGE = 1;
    /**
     * Computed once when the class loads, from whatever PermissionUtil chooses for the running
     * build.
     */
    private static final String[] PERMISSIONS_STORAGE = PermissionUtil.storagePermissionsForBuild();
    private View mLayout;
    /**
     * Created on each publish click and destroyed by AmazonCredentialHandler once credentials
     * arrive or fail.
     */
    private DialogWait _waitDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_settings);
        mLayout = findViewById(R.id.uploadSettingsRoot);

        // The cast works only if the manifest's application class is ApplicationContext.
        _myGlobalContext = (ApplicationContext) getApplicationContext();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.uploadSettingsToolbar);
        setSupportActionBar(mToolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _intent = getIntent();

        // A failed version lookup is swallowed, so the stored app version is left unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            _myGlobalContext.setAppVersion(pInfo.versionName);
        } catch (Exception e) {

        }

        // Must run after _intent is assigned, since it reads the action, type and extras from it.
        InitializeUploadInterface();
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Runs on every pause, including when this screen finishes after starting an upload.
        ApplicationContext.saveUserData();

    }

    private void InitializeUploadInterface() {


        String action = _intent.getAction();
        String type = _intent.getType();

        setTitle(getString(R.string.title_activity_publish_video));


        _videoView = (VideoView) findViewById(R.id.pubVideoPlayer);
        _videoOverlay = (TextView) findViewById(R.id.pubVideoOverlay);
        _videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Calls performClick because the listener consumes the touch, which keeps click
                // handling for accessibility services.
                v.performClick();

                // One tap sends several MotionEvents. For example, DOWN at 0 ms toggles playback,
                // UP at 60 ms is ignored, and the flag clears at 100 ms, so a tap switches play
                // and pause only once.
                if (!_bVideoIsBeingTouched) {
                    _bVideoIsBeingTouched = true;
                    if (!_bVideoStarted) {
                        _bVideoStarted = true;
                        Log.d(TAG, "Starting Video...");
                        _videoView.start();
                        // The overlay is visible only while paused or not yet started, and it is
                        // hidden whenever playback starts.
                        _videoOverlay.setVisibility(View.GONE);
                    } else {
                        if (_videoView.isPlaying()) {
                            Log.d(TAG, "Pausing Video...");
                            _videoView.pause();
                            _videoOverlay.setVisibility(View.VISIBLE);
                        } else {
                            Log.d(TAG, "Playing Video...");
                            _videoView.start();
                            _videoOverlay.setVisibility(View.GONE);
                        }
                    }

                    _mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _bVideoIsBeingTouched = false;
                        }
                    }, 100);
                }
                // Returning true consumes every event, so the VideoView's own touch handling never
                // runs.
                return true;
            }
        });

        Button button = (Button) findViewById(R.id.pubButtonPublish);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at click time, because the network may have
                // dropped since the screen loaded.
                if (Connectivity.isConnected(_myGlobalContext)) {
                    _waitDialog = new DialogWait();
                    _waitDialog.createDialog(UploadSettingsActivity.this, getString(R.string.upload_settings_wait_dialog_message));
                    startMediaUpload();
                } else {
                    AlertDialog.Builder alertDialog = DialogConfirm.create(UploadSettingsActivity.this, getString(R.string.activity_publish_video_connection_message));
                    alertDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    DialogConfirm.showDialog(alertDialog, false);
                }
            }
        });

        // The initial check enables publishing only when a connection exists; otherwise the
        // dialog's OK closes the screen.
        if (Connectivity.isConnected(_myGlobalContext)) {
            if (!Connectivity.isConnectedWifi(this)) {
                TextView txtMobileWarning = (TextView) findViewById(R.id.pubMobileWarning);


                // On mobile data the text depends on link speed. On a connection that is neither
                // Wi-Fi nor mobile, the warning is still made visible with the text set in its
                // layout.
                if (Connectivity.isConnectedMobile(this) && Connectivity.isConnectedFast(this)) {
                    txtMobileWarning.setText(getString(R.string.activity_publish_video_mobile_warning));
                } else if (Connectivity.isConnectedMobile(this) && (!Connectivity.isConnectedFast(this))) {
                    txtMobileWarning.setText(getString(R.string.activity_publish_video_slow_mobile_warning));
                }
                txtMobileWarning.setVisibility(View.VISIBLE);
            }
            button.setEnabled(true);
        } else {

            AlertDialog.Builder alertDialog = DialogConfirm.create(UploadSettingsActivity.this, getString(R.string.activity_publish_video_connection_message));
            alertDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    finish();
                }
            });
            DialogConfirm.showDialog(alertDialog, false);
        }


        // A SEND or SEND_MULTIPLE intent with a non-video type leaves every _selected* field null,
        // so checkSelectedMedia reports the media as unavailable.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                handleSendVideo(); // Handle single video being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                handleSendMultipleVideos(); // Handle multiple videos being sent
            }
        } else {

            try {
                // Any NullPointerException from the framework action bar is caught and logged; the
                // support action bar was already set up in onCreate.
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (NullPointerException ex) {
                Log.i("UIERROR", "Unable to set actionbar home enabled: " + ex.getMessage());
            }


            // Extras from an in-app caller; the keys must match what that caller puts, including
            // the capitalised "VideoContentType".
            _selectedFile = _intent.getStringExtra("videoFile");
            _selectedFilename = _intent.getStringExtra("videoFilename");
            _selectedContentUri = _intent.getStringExtra("videoContentUri");
            _selectedContentType = _intent.getStringExtra("VideoContentType");
        }

        // The multiple-video path checks its file once the user has acknowledged its warning.
        if (!Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Called here for single shares and extras; the multiple-share path calls it from its
            // dialog's OK handler instead.
            checkSelectedMedia();
        }
    }

    private void checkSelectedMedia() {
        // A path that resolves inside the app's private data directory is treated like no file at
        // all, before any permission request.
        if (_selectedFile != null && isInAppDataDir(_selectedFile)) {
            _selectedFile = null;
        }

        if (_selectedFile != null) {
            // When permission is missing, loading stops here and resumes in
            // onRequestPermissionsResult once the user grants it.
            if (PermissionUtil.storagePermissionsNotGranted(this, PERMISSIONS_STORAGE)) {
                requestStoragePermissions();
            } else {
                ApplicationContext.ApiLogger.logString("Storage Already Granted");
                loadSelectedMedia();
            }
        } else {
            AlertDialog.Builder alertDialog = DialogConfirm.create(UploadSettingsActivity.this, getString(R.string.activity_publish_media_unavailable_message));
            alertDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    finish();
                }
            });
            DialogConfirm.showDialog(alertDialog, false);
        }

    }

    private void loadSelectedMedia() {

        // Populate standard job properties
        _videoView.setVideoURI(Uri.parse(_selectedContentUri));
        // Seeking to 100 ms shows an early frame as a preview before the user starts playback.
        _videoView.seekTo(100);

        // Retrieve metadata details
        MediaMetadataRetriever metaRetriver = null;
        // Stays 0 when metadata extraction fails or has no duration key, so the screen then shows
        // a zero duration.
        double durationMilliseconds = 0;
        try {
            metaRetriver = new MediaMetadataRetriever();
            // Reads metadata through the content URI rather than the file path, using this
            // activity's content resolver.
            metaRetriver.setDataSource(this, Uri.parse(_selectedContentUri));
            String tempDuration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (tempDuration != null) {
                durationMilliseconds = Double.parseDouble(tempDuration);
            }

        } catch (Exception e) {

        } finally {
            if (metaRetriver != null) {
                try {
                    // Released in finally so the native retriever is freed on every path; the
                    // IOException that release may declare is ignored.
                    metaRetriver.release();
                } catch (IOException e) {

                }
            }
        }


        TextView textView = (TextView) findViewById(R.id.pubTxtDate);

        File videoFile = new File(_selectedFile);
        // File.lastModified returns 0 for a missing or unreadable file, which would show the epoch
        // date.
        Date lastModDate = new Date(videoFile.lastModified());
        textView.setText(TextFormat.getVideoTimeFormat().format(lastModDate));

        textView = (TextView) findViewById(R.id.pubTxtDuration);
        // The cast binds before the division, so the value is truncated to whole seconds:
        // 125,900.0 ms becomes 125900 and then 125.
        textView.setText(TextFormat.convertToTime((int) durationMilliseconds / 1000));
    }

    /**
     * Finishes this activity after starting the new one, so Back does not return here.
     */
    private void startNewIntent(Class activityClass) {
        Intent newIntent = new Intent(this, activityClass);

        startActivity(newIntent);
        finish();
    }

    private void startMediaUpload() {

        // The credential request runs as a background task, and its result is delivered as a
        // Message to AmazonCredentialHandler.
        ApplicationContext.submitRunnableTask(new GetAmazonUploadCredentials(AmazonCredentialHandler));
    }

    /**
     * Created on the main thread, so handleMessage runs there. msg.obj carries the ListRequest,
     * and null signals that fetching credentials failed.
     */
    private final Handler AmazonCredentialHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final ListRequest<AmazonCredentials> request = (ListRequest<AmazonCredentials>) msg.obj;

            if (request != null) {
                // Uses only the first credential entry in the returned list.
                final AmazonCredentials credentials = request.data.get(0);

                // Each upload gets a fresh random UUID string as its identifier.
                FileUpload amazonS3Upload = new FileUpload(_myGlobalContext, credentials,_selectedFile, UUID.randomUUID().toString());

                // run() is called directly on the main thread, and then the upload is kept in the
                // application-wide UploadList so that it outlives this activity.
                amazonS3Upload.run();
                ApplicationContext.UploadList.add(amazonS3Upload);

                _waitDialog.destroyDialog();
                Intent newIntent = new Intent(UploadSettingsActivity.this, UploadMediaActivity.class);
                startActivity(newIntent);
                // Finishing here removes this screen from the back stack once the upload has been
                // handed off.
                finish();
            } else {
                //If the request is null something went wrong, stop the wait dialog and let the user know
                Analytics.sendAnalyticData("file_upload", "error", "failed_amazon_credentials");
                if (_waitDialog != null) {
                    _waitDialog.destroyDialog();
                }

                AlertDialog.Builder alertDialog = DialogConfirm.create(UploadSettingsActivity.this, "Unable to get upload credentials. Check network connection and try again.");
                alertDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                DialogConfirm.showDialog(alertDialog, false);
            }

            return true;
        }
    });





    private void handleSendVideo() {


        // The shared content URI is kept as _selectedContentUri, and the lookup below turns it
        // into a file path.
        Uri videoUri = _intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (videoUri != null) {

            _selectedContentUri = videoUri.toString();
            _selectedFile = convertMediaUriToPath(videoUri);
            if (_selectedFile != null) {

                Uri file = Uri.parse(_selectedFile);

                _selectedFilename = file.getLastPathSegment();

                try {
                    // Takes the lower-cased text after the last dot, so "clip.MP4" gives "mp4".
                    // Without a dot, lastIndexOf returns -1 and the whole path is taken, which
                    // then fails the format check.
                    _selectedContentType = _selectedFile.substring(_selectedFile.lastIndexOf(".") + 1).toLowerCase();

                    // Only mp4, m4v and avi pass; anything else clears _selectedFile and leads to
                    // the unavailable dialog.
                    if (_selectedContentType.equals("mp4") || _selectedContentType.equals("m4v") || _selectedContentType.equals("avi")) {

                        _videoView.setVideoPath(_selectedFile);
                        _videoView.seekTo(100);

                        Log.d(TAG, "Retrieved Video From Intent: " + _selectedFile);
                        Log.d(TAG, "Retrieved Filename: " + _selectedFilename);
                        Log.d(TAG, "Retrieved Content Type: " + _selectedContentType);
                    } else {
                        Log.d(TAG, "Skipping Unsupported File [" + _selectedFilename + "]");
                        _selectedFile = null;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error Parsing Content Type for [" + _selectedFilename + "]" + e.getMessage());
                    _selectedFile = null;
                }
            } else {
                Log.d(TAG, "handleSendVideo: Unable to find media file on disk from path: " + videoUri);
            }
        }
    }

    private void handleSendMultipleVideos() {

        // Warns first that only one file will be used; the selection work runs only after the user
        // taps OK.
        AlertDialog.Builder alertDialog = DialogConfirm.create(UploadSettingsActivity.this, getString(R.string.activity_publish_unsupported_files_message));
        alertDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Only the first URI is used; any further shared videos are ignored.
                ArrayList<Uri> videoList = _intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (videoList != null) {

                    // Pick out the first file.
                    _selectedContentUri = videoList.get(0).toString();
                    _selectedFile = convertMediaUriToPath(videoList.get(0));
                    // The app-data check is done here as well, before the path is parsed;
                    // checkSelectedMedia repeats it.
                    if (_selectedFile != null && isInAppDataDir(_selectedFile)) {
                        _selectedFile = null;
                    }
                    if (_selectedFile != null) {

                        Uri file = Uri.parse(_selectedFile);
                        _selectedFilename = file.getLastPathSegment();

                        try {
                            // This comparison is case-sensitive, so "clip.MP4" gives "MP4" and is
                            // skipped as unsupported.
                            _selectedContentType = _selectedFile.substring(_selectedFile.lastIndexOf(".") + 1);
                            if (_selectedContentType.equals("mp4") || _selectedContentType.equals("m4v") || _selectedContentType.equals("avi")) {

                                _videoView.setVideoPath(_selectedFile);
                                _videoView.seekTo(100);

                                Log.d(TAG, "Retrieved Video From Intent: " + _selectedFile);
                                Log.d(TAG, "Retrieved Filename: " + _selectedFilename);
                                Log.d(TAG, "Retrieved Content Type: " + _selectedContentType);
                            } else {
                                Log.d(TAG, "Skipping Unsupported File [" + _selectedFilename + "]");
                                _selectedFile = null;
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Error Parsing Content Type for [" + _selectedFilename + "]" + e.getMessage());

                        }
                    } else {
                        Log.d(TAG, "handleSendMultipleVideos: Unable to find media file on disk from path: " + videoList.get(0));
                    }
                }
                // Runs after OK whether or not the list was present, so a missing list ends in the
                // unavailable dialog.
                checkSelectedMedia();
            }
        });
        DialogConfirm.showDialog(alertDialog, false);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
     * a sibling such as "<dataDir>2/x" from matching on its prefix alone. If either path cannot be
     * resolved, it counts as inside, so the file is rejected.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * This reads the legacy DATA column to turn a content URI into a file path. A null cursor, a
     * missing DATA column or an empty result is logged, and then the initial path is returned. The
     * cursor is closed either way.
     */
    private String convertMediaUriToPath(Uri uri) {
        String path = "";
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Video.Media.DATA};
            cursor = this.getContentResolver().query(uri, proj, null, null, null);
            // getColumnIndexOrThrow, a null cursor and an empty cursor all raise
            // RuntimeExceptions, and the single catch below handles every one of them.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (RuntimeException ex) {
            ApplicationContext.ApiLogger.logString("convertMediaUriToPath error: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }


    private void requestStoragePermissions() {
        final String[] permission = PERMISSIONS_STORAGE;
        // When the system says a rationale is due, an indefinite Snackbar explains why, and the
        // request is sent only when the user taps its button.
        if (PermissionUtil.shouldShowStorageRationale(this, permission)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mLayout, R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.generic_dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(UploadSettingsActivity.this,
                            PERMISSIONS_STORAGE,
                            REQUEST_STORAGE);
                }
            }).show();
        } else {
            // No rationale is needed, so the system dialog is requested directly, with the same
            // request code that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, permission, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the request for storage permission callback
        if (requestCode == REQUEST_STORAGE) {
            // Check if the permission was accepted
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Continue media selection process where execution paused due to the lack of storage permissions
                loadSelectedMedia();
            } else {
                // Display a SnackBar that notifies the user that the permission is not granted
                Snackbar.make(mLayout, getString(R.string.permissions_not_granted),
                        Snackbar.LENGTH_SHORT).show();
                // Finish activity as a required permission was not provided
                finish();
            }
        } else {
            // Other request codes are passed to the superclass so that fragments and the support
            // library still get their results.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows only the Up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Goes to the parent activity declared for this one and clears it back to that
                // point in the task.
                NavUtils.navigateUpFromSameTask(this);

                break;

            default:

                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
