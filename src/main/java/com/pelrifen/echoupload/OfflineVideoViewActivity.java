/*
 * Plays a lesson's downloaded video from local storage, decrypting it while it is read, with an
 * optional WebVTT caption track, a playback speed menu and a button to switch between the lesson's
 * media files when there is more than one. onCreate reads the lesson id from the intent and looks
 * up the file list, caption path and database record, then builds the settings bottom sheet.
 * onStart builds the player through initializePlayer, which also starts the BackgroundMedia
 * foreground service and resumes from the saved position. That position is kept in the lesson
 * record and written in onPause and shutdownPlayer. initEncrypt must run before a media source is
 * built for any file, because the cipher's key comes from that file's name.
 */
package com.pelrifen.echoupload;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import co.uk.rushorm.core.RushSearch;

import com.cocosw.bottomsheet.BottomSheet;
import com.pelrifen.echoupload.media.EchoMediaLogger;
import com.pelrifen.echoupload.media.EncryptedFileDataSourceFactory;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.networking.EncryptedDownload;
import com.pelrifen.echoupload.service.BackgroundMedia;
import com.pelrifen.echoupload.utils.Analytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineVideoViewActivity extends AppCompatActivity  implements View.OnClickListener, PlayerControlView.VisibilityListener, Player.EventListener {
    private static final String TAG = "OfflineVideoViewActivity";
    /**
     * Request code passed to requestPermissions for POST_NOTIFICATIONS and matched in
     * onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQUEST_NOTIFICATIONS = 140820241;

    private String _sectionId;
    /**
     * Playback position in milliseconds, as getCurrentPosition returns it; filled from the lesson
     * record, or from the player before a file swap or release, and used as the seek target.
     */
    private long _playerPosition;
    /**
     * Absolute path of the media file that is loaded now; toggleMediaFile replaces it, and
     * initializePlayer and swapMediaFile open it.
     */
    private String _chosenFile = "";
    private String _captionFile = "";
    private String _lessonId;
    private SimpleExoPlayer _player;
    private EchoMediaLogger _eventLogger;
    private SubtitleView _videoSubtitles;
    private DefaultTrackSelector trackSelector;
    private PlayerView _simpleExoPlayerView;
    private ImageButton _settingsButton;
    private ContentLoadingProgressBar _loadingBar;
    private Toolbar _toolbar;
    /**
     * Index of the first video renderer, found in onPause; -1 means none has been found yet, and
     * onResume re-enables a renderer only after this is set.
     */
    private int _videoRendererIndex = -1;
    /**
     * Media files for the lesson; the first one plays at start, and a second one makes the swap
     * button appear.
     */
    private List<File> _availableFiles;
    private RushLesson _playbackLesson;
    private BottomSheet _videoSettingsSheet;
    private Menu _videoSettingsMenu;

    /**
     * Cipher, key and IV are rebuilt by initEncrypt for each file that is opened, then handed to
     * EncryptedFileDataSourceFactory.
     */
    private Cipher _cipher;
    private SecretKeySpec _secretKeySpec;
    private byte[] _key;
    private IvParameterSpec _ivParameterSpec;

    /**
     * Set only when the lesson has a non-empty caption URI and the caption file is on disk;
     * decides whether a caption source is merged into playback.
     */
    private boolean _hasCaptions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_video_view);

        // Called after setContentView so the rationale snackbar can find its root view.
        maybeRequestNotificationPermission();

        setTitle("");

        _toolbar = findViewById(R.id.offlineVideoViewToolbar);
        setSupportActionBar(_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null ) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent playbackIntent = getIntent();
        // lessonId selects the media files, caption path and database record below; sectionId is
        // only passed on to the background service.
        _lessonId = playbackIntent.getStringExtra("lessonId");
        _sectionId = playbackIntent.getStringExtra("sectionId");
        _availableFiles = EncryptedDownload.getLessonMedia(this, _lessonId);
        // Expects at least one file; get(0) throws IndexOutOfBoundsException on an empty list.
        File primaryFile = _availableFiles.get(0);
        _chosenFile = primaryFile.getAbsolutePath();
        _captionFile = EncryptedDownload.getCaptionFileLocation(this, _lessonId);

        // Its name, caption URI and saved position are needed in initializePlayer, which repeats
        // this lookup if the result here is null.
        _playbackLesson = new RushSearch()
                .whereId(_lessonId)
                .findSingle(RushLesson.class);

        // Toolbar starts hidden and afterwards follows the player controller's visibility through
        // onVisibilityChange.
        _toolbar.setVisibility(View.GONE);

        // Subtitle view from the player layout; its visibility alone turns captions on or off,
        // while the caption track stays loaded.
        _videoSubtitles = findViewById(com.google.android.exoplayer2.R.id.exo_subtitles);
        _loadingBar = findViewById(R.id.offlinevideoViewLoadingVideo);
        _simpleExoPlayerView = findViewById(R.id.offlinePlayerView);
        _simpleExoPlayerView.setControllerVisibilityListener(this);
        _simpleExoPlayerView.requestFocus();

        ImageButton swapMedia = findViewById(R.id.videoSwap);
        // Hidden by default and shown below only when the lesson has more than one media file.
        swapMedia.setVisibility(View.GONE);

        _settingsButton = findViewById(R.id.videoSettings);
        _settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _videoSettingsSheet.show();
            }
        });

        // The settings button listener shows this sheet without a null check, so it must exist
        // before the user can tap.
        createBottomSheet();

        if (_availableFiles.size() > 1) {
            swapMedia.setVisibility(View.VISIBLE);
            swapMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMediaFile();
                }
            });
        }
    }

    /**
     * Builds the settings sheet from the offline_video_settings menu and keeps its Menu so item
     * titles and visibility can change later; the caption item toggles the subtitle view and
     * relabels itself, and the speed item opens a second sheet whose items map to fixed rates from
     * 0.5 to 2.0.
     */
    private void createBottomSheet() {
        _videoSettingsSheet = new BottomSheet.Builder(this)
                .title(R.string.video_view_activity_bottomsheet_title)
                .sheet(R.menu.offline_video_settings)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mnu_offline_video_settings_cc:
                                // Subtitle view visibility is the caption on/off state; the item
                                // title is rewritten each time to match it.
                                if (_videoSubtitles.getVisibility() == View.GONE ) {
                                    _videoSubtitles.setVisibility(View.VISIBLE);
                                    _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_cc).setTitle(R.string.mnu_video_settings_caption_on);
                                } else {
                                    _videoSubtitles.setVisibility(View.GONE);
                                    _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_cc).setTitle(R.string.mnu_video_settings_caption_off);
                                }
                                break;
                            case R.id.mnu_offline_video_settings_speed:
                                // This speed sheet is built anew on each tap; each item passes a
                                // fixed rate and a matching label to setSpeed.
                                new BottomSheet.Builder(OfflineVideoViewActivity.this)
                                        .title(R.string.video_view_activity_bottomsheet_speed_title)
                                        .sheet(R.menu.video_settings_speed)
                                        .listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case R.id.mnu_video_settings_speed_2p0:
                                                        setSpeed(2.0f, "2.0");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_1p75:
                                                        setSpeed(1.75f, "1.75");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_1p5:
                                                        setSpeed(1.5f, "1.5");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_1p25:
                                                        setSpeed(1.25f, "1.25");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_1p0:
                                                        setSpeed(1.0f, "1.0");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_p75:
                                                        setSpeed(0.75f, "0.75");
                                                        break;
                                                    case R.id.mnu_video_settings_speed_p5:
                                                        setSpeed(0.5f, "0.5");
                                                        break;
                                                }
                                            }
                                        }).build().show();
                                break;
                        }
                    }
                }).build();

        // Kept so later code can change item titles and visibility after the sheet is built.
        _videoSettingsMenu = _videoSettingsSheet.getMenu();
    }


    /**
     * Shows a toast, applies the rate with pitch left at 1 so only speed changes, and writes the
     * rate into the speed item's title; for example, the 1.25 item gives rate 1.25 and a title
     * ending in " 1.25". Needs _player to be built.
     */
    private void setSpeed(float speed, String speedLabel) {
        Toast.makeText(this, getString(R.string.mnu_video_settings_speed) + " " + speedLabel, Toast.LENGTH_SHORT).show();
        _player.setPlaybackParameters(new PlaybackParameters(speed, 1));
        _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_speed).setTitle(getString(R.string.mnu_video_settings_speed) + " " + speedLabel);
    }

    // PLAYER CREATION AND HANDLING
    //
    private void initializePlayer() {
        // Builds the player for _chosenFile. If the file is missing it returns early and leaves
        // _player null, so onStart tries again on the next start; otherwise it starts the
        // background service, sets up the caption and speed items, builds the cipher, prepares the
        // decrypting video source (merged with captions when present), starts playback and seeks
        // to the saved position.
        ApplicationContext.ApiLogger.logString("Preparing to play back lesson: " + _lessonId);
        File mediaFile = new File(_chosenFile);
        if(!mediaFile.exists()) {
            return;
        }

        // Repeats the lookup when the search in onCreate returned null.
        if (_playbackLesson == null) {
            _playbackLesson = new RushSearch()
                    .whereId(_lessonId)
                    .findSingle(RushLesson.class);
        }

        final Intent backgroundIntent = new Intent(this, BackgroundMedia.class);
        backgroundIntent.putExtra("lessonName", _playbackLesson.name);
        backgroundIntent.putExtra("lessonId", _lessonId);
        backgroundIntent.putExtra("sectionId", _sectionId);

        // The foreground service receives the lesson name and ids; releasePlayer stops it again.
        startForegroundService(backgroundIntent);

        setTitle(_playbackLesson.name);

        Analytics.sendAnalyticData("lesson_offline_video_playback", "lesson_id", _lessonId);

        // Rebuild the sheet and menu if either is absent, since the caption and speed items are
        // edited right below.
        if (_videoSettingsSheet == null) {
            createBottomSheet();
        }

        if (_videoSettingsMenu == null) {
            _videoSettingsMenu = _videoSettingsSheet.getMenu();
        }

        // Captions need both a non-empty caption URI on the record and a downloaded caption file;
        // either way the subtitle view starts hidden, and the CC item is shown, titled as off,
        // only when captions exist.
        if (_playbackLesson.captionUri != null && !_playbackLesson.captionUri.isEmpty() && EncryptedDownload.captionFileExists(this, _lessonId)) {
            _hasCaptions = true;
            _videoSubtitles.setVisibility(View.GONE);
            _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_cc).setVisible(true);
            _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_cc).setTitle(R.string.mnu_video_settings_caption_off);
        } else {
            _videoSubtitles.setVisibility(View.GONE);
            _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_cc).setVisible(false);
        }

        // Speed title is reset to Normal because each new player starts at rate 1.0.
        _videoSettingsMenu.findItem(R.id.mnu_offline_video_settings_speed).setTitle(getString(R.string.mnu_video_settings_speed) + " Normal");

        // Must run before the data source factory below, which takes the cipher, key and IV that
        // it sets.
        initEncrypt(mediaFile);
        ApplicationContext.ApiLogger.logString("Loading Media File into _player: " + _chosenFile);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector =  new DefaultTrackSelector(videoTrackSelectionFactory);

        // Extension renderers are turned off, so only the built-in renderers are used; the
        // activity listens for state changes and errors, while EchoMediaLogger receives player,
        // analytics and metadata events.
        _player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)).setTrackSelector(trackSelector).build();
        _player.addListener(this);

        _eventLogger = new EchoMediaLogger(trackSelector);
        _player.addListener(_eventLogger);
        _player.addAnalyticsListener(_eventLogger);
        _player.addMetadataOutput(_eventLogger);
        _simpleExoPlayerView.setPlayer(_player);

        // Video bytes pass through the decrypting factory, while the caption file is read by the
        // plain factory below.
        DataSource.Factory fileDataSourceFactory = new EncryptedFileDataSourceFactory(this._cipher, this._secretKeySpec, this._ivParameterSpec, bandwidthMeter);

        // plain (unencrypted) source for the caption file
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Echo360"), bandwidthMeter);

        try {
            Uri videoUri = Uri.fromFile(mediaFile);

            MediaSource mediaSources;
            MediaSource videoOnly;
            videoOnly = new ProgressiveMediaSource.Factory(fileDataSourceFactory).createMediaSource(videoUri);

            // Caption file existence is checked again; when the file is present, the VTT track
            // (language "en", duration unset) is merged with the video so both play on one
            // timeline.
            if (_hasCaptions && EncryptedDownload.captionFileExists(this, _lessonId)) {
                Format textFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, Format.NO_VALUE, "en");
                Uri captionFileUri = Uri.fromFile(new File(_captionFile));
                MediaSource textOnly = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(captionFileUri, textFormat, C.TIME_UNSET);

                mediaSources = new MergingMediaSource(videoOnly, textOnly);
                _player.prepare(mediaSources);
            } else {
                mediaSources = videoOnly;
                _player.prepare(mediaSources);
            }

            // Playback starts as soon as the player is ready; any exception while building the
            // sources is only printed, which leaves the player unprepared.
            _player.setPlayWhenReady(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Saved position is in milliseconds; 0 means start from the beginning, so no seek happens.
        if (_playbackLesson.videoPlaybackTime > 0) {
            _playerPosition = _playbackLesson.videoPlaybackTime;
            if (_playerPosition > 0) {
                _player.seekTo(_playerPosition);
            }
        }
    }

    /**
     * Derives the AES key from the file name: the UTF-8 bytes are hashed with SHA-1, and the
     * 20-byte digest is cut to its first 16 bytes, giving a 128-bit key that also serves as the
     * IV. The cipher is set for AES in CTR mode, decrypting, with no padding. If hashing fails the
     * method returns and leaves the key spec, IV and cipher fields as they were; if cipher setup
     * fails, _cipher stays null.
     */
    private void initEncrypt(File mediaFile) {
        this._key = new byte[16];

        try {
            this._key = mediaFile.getName().getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            this._key = sha.digest(this._key);
            this._key = Arrays.copyOf(this._key, 16); // use only first 128 bit
        } catch (Exception e) {
            return;
        }

        this._secretKeySpec = new SecretKeySpec(_key, "AES");
        this._ivParameterSpec = new IvParameterSpec(this._key);

        // Cleared before setup so a failed getInstance or init leaves null rather than the cipher
        // for the previous file.
        this._cipher = null;

        try {
            this._cipher = Cipher.getInstance("AES/CTR/NoPadding");
            this._cipher.init(Cipher.DECRYPT_MODE, this._secretKeySpec , this._ivParameterSpec);
        } catch (Exception e) {}
    }

    /**
     * Picks the first file in the list whose path differs, ignoring case, from the current one,
     * then reloads; with two files A and B, playing A switches to B and the next tap switches back
     * to A. If every path matches, the same file is reloaded.
     */
    private void toggleMediaFile() {
        for (File f : _availableFiles) {
            if(!f.getAbsolutePath().equalsIgnoreCase(_chosenFile)) {
                _chosenFile = f.getAbsolutePath();
                break;
            }
        }

        swapMediaFile();
    }

    /**
     * Remembers the current position, stops the player, loads _chosenFile into the same player
     * instance and seeks back, so playback goes on at the same time in the other file. If the new
     * file is missing, the player stays stopped with no source.
     */
    private void swapMediaFile() {
        _playerPosition = _player.getCurrentPosition();
        _player.stop();

        File mediaFile = new File(_chosenFile);
        if (!mediaFile.exists()) {
            return;
        }

        // The key depends on the file name, so the cipher must be rebuilt for each swapped file.
        initEncrypt(mediaFile);
        ApplicationContext.ApiLogger.logString("Loading Media File: " + _chosenFile);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Use encryption datafactory
        DataSource.Factory fileDataSourceFactory = new EncryptedFileDataSourceFactory(this._cipher, this._secretKeySpec, this._ivParameterSpec, bandwidthMeter);

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri videoUri = Uri.fromFile(mediaFile);
        MediaSource videoSource = new ProgressiveMediaSource.Factory(fileDataSourceFactory, extractorsFactory).createMediaSource(videoUri);
        // The caption track goes with the swapped file, as with the first one.
        if (_hasCaptions && EncryptedDownload.captionFileExists(this, _lessonId)) {
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, Format.NO_VALUE, "en");
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Echo360"), bandwidthMeter);
            videoSource = new MergingMediaSource(videoSource, new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(_captionFile)), textFormat, C.TIME_UNSET));
        }
        _player.prepare(videoSource);
        // Seeking after prepare keeps the position; stop leaves playWhenReady as it was, so
        // playback resumes without another call.
        if (_playerPosition > 0) {
            _player.seekTo(_playerPosition);
        }
    }

    /**
     * Stops the background service, stores the final position in _playerPosition and frees the
     * player and its helpers, nulling them so that onStart builds new ones; user data is saved
     * even when no player exists.
     */
    private void releasePlayer() {
        if (_player != null) {
            stopService(new Intent(this, BackgroundMedia.class));
            _playerPosition = _player.getCurrentPosition();
            _player.release();
            _player = null;
            trackSelector = null;
            _eventLogger = null;
        }

        ApplicationContext.saveUserData();
    }


    // ACTIVITY LIFECYCLE
    //
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Frees the current player before adopting the new intent.
        releasePlayer();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player is built only while none exists, so coming back to the foreground keeps the
        // existing one.
        if (_player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the video renderer disable from onPause, once an index has been found and a track
        // selector exists.
        if (_videoRendererIndex != -1 && trackSelector != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(_videoRendererIndex, false));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // User data is saved on each pause; when there is no player or the position is 0, the rest
        // is skipped, including the renderer disable.
        ApplicationContext.saveUserData();
        if(_player == null || _player.getCurrentPosition() <= 0) {
            return;
        }
        // The position in milliseconds is written to the lesson record so the next
        // initializePlayer resumes here.
        _playbackLesson.videoPlaybackTime = _player.getCurrentPosition();
        _playbackLesson.save();

        // Finds the first renderer of video type and disables it, so video decoding stops while
        // the activity is in the background; the player itself is not paused here, so playback
        // goes on.
        for (int i = 0; i < _player.getRendererCount(); i++) {
            if(_player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                _videoRendererIndex = i;
                break;
            }
        }

        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(_videoRendererIndex,true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownPlayer();
    }

    /**
     * Writes a positive position to the lesson record, then releases; with no player the save is
     * skipped and releasePlayer still runs.
     */
    private void shutdownPlayer() {
        if(_player != null && _player.getCurrentPosition() > 0) {
            _playbackLesson.videoPlaybackTime = _player.getCurrentPosition();
            _playbackLesson.save();
        }

        releasePlayer();
    }

    // PLAYER LISTENER
    //
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Builds a log line such as "playWhenReady=true, playbackState=buffering"; the loading bar
        // is shown only for buffering and unknown states.
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                text += "buffering";
                _loadingBar.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_ENDED:
                text += "ended";
                _loadingBar.setVisibility(View.GONE);
                break;
            case Player.STATE_IDLE:
                text += "idle";
                _loadingBar.setVisibility(View.GONE);
                break;
            case Player.STATE_READY:
                text += "ready";
                _loadingBar.setVisibility(View.GONE);
                break;
            default:
                text += "unknown";
                _loadingBar.setVisibility(View.VISIBLE);
                break;
        }
        ApplicationContext.ApiLogger.logString("MediaPlayer stateChanged: " + text);
    }

    @Override
    public void onPlayerError(ExoPlaybackException exoPlaybackException) {
        // No toast is shown while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        // Falls back to toString when the exception has no message, so the toast always carries
        // some text.
        if(exoPlaybackException.getMessage() != null) {
            Toast toast = Toast.makeText(this, "Video Playback Error: " + exoPlaybackException.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            Toast toast = Toast.makeText(this, "Video Playback Error: " + exoPlaybackException.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {}
    @Override
    public void onRepeatModeChanged(int repeatMode) {}
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
    @Override
    public void onPositionDiscontinuity(int reason) {}
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    @Override
    public void onSeekProcessed() {}


    // MISC
    //
    @Override
    public void onClick(View v) { }

    @Override
    public void onVisibilityChange(int visibility) {
        // The toolbar follows the player controller: shown with the controls and hidden when they
        // hide.
        _toolbar.setVisibility(visibility);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // The Up arrow in the toolbar closes the activity; other items get the default
            // handling.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the system says a rationale should be shown, an indefinite snackbar explains it and its
     * OK action asks for the permission; otherwise the system prompt is shown at once.
     */
    private void requestNotificationPermission() {
        final String[] permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.POST_NOTIFICATIONS)) {
            final Snackbar snackbar =
                    Snackbar.make(
                            findViewById(R.id.offlineVideoViewRoot),
                            getString(R.string.permission_notification_rationale),
                            Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(getString(R.string.generic_dialog_ok),
                    view -> ActivityCompat.requestPermissions(this, permissions, REQUEST_NOTIFICATIONS));
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_NOTIFICATIONS);
        }
    }

    private void maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions skip the request, and it is asked only when not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The notification result is only logged, and playback goes on whether or not it was
        // granted; other request codes go to the default handler.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            ApplicationContext.ApiLogger.logString("Received response for notification permissions request.");
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
