/*
 * Plays one lesson's recorded media in an ExoPlayer view. Students can mark 30-second scenes with
 * bookmarks, notes and confusion flags, and instructors see a confusion count per scene. Startup
 * is a chain of main-thread Handler replies: onResume submits a UserdataLoader, whose reply calls
 * initializePlayer; that method picks the HD, SD or audio file, builds the player and asks
 * _myUrlManager to resolve every needed URL, and CloudFrontManagerHandler then prepares the media
 * and starts the checkPlayhead poll. Background work goes through
 * ApplicationContext.submitRunnableTask, and its results come back to the Handler fields, which
 * refresh the notebook list and the scene indicators. The activity is also the controller's
 * ControlDispatcher, so each pause and each seek closes a watched interval, which sendVideoView
 * reports.
 */
package com.pelrifen.echoupload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.uk.rushorm.core.RushSearch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cocosw.bottomsheet.BottomSheet;
import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.alplib.models.VideoView;
import com.pelrifen.alplib.models.postdata.MediaView;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.SlideDeckSlideWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.database.DatabaseLoader;
import com.pelrifen.echoupload.database.UserdataLoader;
import com.pelrifen.echoupload.media.EchoMediaLogger;
import com.pelrifen.echoupload.model.db.RushBookmark;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushMedia;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.Connectivity;
import com.pelrifen.echoupload.networking.alp.CreateBookmarkForLesson;
import com.pelrifen.echoupload.networking.alp.CreateNoteForLesson;
import com.pelrifen.echoupload.networking.alp.DeleteBookmarkForLesson;
import com.pelrifen.echoupload.networking.alp.GetSectionToggles;
import com.pelrifen.echoupload.networking.alp.GetStudentVideoConfusionState;
import com.pelrifen.echoupload.networking.alp.GetVideoConfusionCounts;
import com.pelrifen.echoupload.networking.alp.SetMediaView;
import com.pelrifen.echoupload.networking.alp.SetStudentVideoConfusionState;
import com.pelrifen.echoupload.networking.alp.UpdateNoteForLesson;
import com.pelrifen.echoupload.service.BackgroundMedia;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;
import com.pelrifen.echoupload.utils.TextFormat;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Four roles share one instance. Player.EventListener drives the loading bar and error toasts,
 * VisibilityListener reacts when the on-screen controller shows or hides, and ControlDispatcher
 * receives the controller's play, pause and seek requests, because onCreate registers this object
 * with setControlDispatcher. The View.OnClickListener body is empty; each button gets its own
 * listener in onCreate.
 */
public class VideoViewActivity extends AppCompatActivity
        implements View.OnClickListener,
        Player.EventListener ,
        PlayerControlView.VisibilityListener,
        ControlDispatcher{

    /**
     * Request code passed to requestPermissions and compared in onRequestPermissionsResult, so the
     * notification-permission reply can be told apart from other permission results, which are
     * handed to super.
     */
    private static final int REQUEST_NOTIFICATIONS = 14082024;
    private final static String TAG = "VideoViewActivity";
    /**
     * Static, so one meter serves every instance; it is given to the SimpleExoPlayer builder in
     * initializePlayer, while setPlayerContent builds a separate meter for its data source
     * factory.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Process-wide cookie store for media requests; onCreate installs it as the default
     * CookieHandler, so HTTP connections made while streaming send back the cookies that earlier
     * responses set.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        // ACCEPT_ORIGINAL_SERVER keeps a cookie only when its domain matches the host that sent
        // it, so one server's response cannot plant cookies for another host.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    /**
     * Set while a GetStudentVideoConfusionState request from the change handler or from
     * onVisibilityChange is outstanding, and cleared when studentVideoConfusionHandler receives
     * the reply. onVisibilityChange skips its request while the flag is set, so showing and hiding
     * the controller quickly does not queue duplicate requests. The flag is static, so all
     * instances share it; checkPlayhead's per-scene request ignores it.
     */
    private static boolean isPullingConfusion = false;

    private ApplicationContext _myGlobalContext;
    private DialogWait _waitDialog;
    private CloudFrontManager _myUrlManager;

    private Toolbar _toolbar;
    private Activity _myActivity;
    private View _menu_question;
    private MenuItem _questionButton;
    private TextView _mnuConfusionCount;
    private PlayerView _simpleExoPlayerView;
    private BottomSheet _videoSettingsSheet;
    private Menu _videoSettingsMenu;
    private SubtitleView _videoSubtitles;

    private ImageButton _swapButton;

    @Nullable private SimpleExoPlayer _player;
    private EchoMediaLogger _eventLogger;
    private DefaultTrackSelector trackSelector;
    private ContentLoadingProgressBar _loadingBar;

    /**
     * True only when the lesson has neither an HD nor an SD primary file; createBottomSheet then
     * replaces the quality sheet with a toast.
     */
    private boolean _isAudioOnly = false;
    /**
     * Chooses between primary and secondary video; toggleMediaFile flips it and re-picks
     * _chosenHDFile and _chosenSDFile from the matching files.
     */
    private boolean _isPlayingPrimary = true;
    private boolean _isPlayingHD = true;
    private boolean _isPlayingAudio = false;
    /**
     * The three chosen files hold s3url strings, not playable URLs; an empty string means no file
     * of that kind, and setPlayerContent maps the chosen one to a resolved URL.
     */
    private String _chosenHDFile = "";
    private String _chosenSDFile = "";
    private String _chosenAudioFile = "";
    /**
     * Every non-audio media file sorted by quality, primary and secondary alike; a list with more
     * than one entry means a secondary exists, which is what hasMultipleMedia tests.
     */
    private ArrayList<RushMedia> _HDFiles;
    private ArrayList<RushMedia> _SDFiles;
    /**
     * Position in milliseconds to start or resume from. It comes from the intent's seekTo extra,
     * the lesson's saved playback time, releasePlayer or swapMediaFile, and setPlayerContent seeks
     * to it when it is positive.
     */
    private long _playerPosition;

    private SwipeRefreshLayout _swypeRefreshLayout;
    private LinearLayout _overlayLayout;
    private SlidingLayer _slideout;
    private ListView _notebookList;

    private LinearLayout _videoViewNotification;
    private ImageView _notifNote;
    private ImageView _notifConfusion;
    private ImageView _notifBookmark;
    private FloatingActionMenu _studentMenu;
    private FloatingActionButton _studentMenuConfused;
    private FloatingActionButton _studentMenuBookmark;
    private FloatingActionButton _studentMenuNote;

    /**
     * Created on the main thread in onCreate; it runs checkPlayhead there, and shutdownPlayer
     * removes pending runs before the player is released.
     */
    private Handler _playheadUpdate;
    /**
     * Labels the interval that is currently being watched: Start for the first one, Play after a
     * pause, Seek after a jump. sendVideoView sends it with the interval that closes.
     */
    private VideoViewActionType _priorUserAction;
    /**
     * Carried into setPlayWhenReady when a player is built; releasePlayer saves the player's
     * current flag into it, so a rebuilt player keeps the play or pause state.
     */
    private boolean _shouldAutoPlay;

    private boolean _hasCaptions;

    private String _lessonId;
    private String _sectionId;
    @Nullable private Uri _contentUri;
    @Nullable private RushLesson _playbackLesson;

    /**
     * Index of the player's video renderer, or -1 when none was found; onPause sets it and
     * getBookmarkHandler uses it to turn video rendering back on.
     */
    private int _videoRendererIndex;
    /**
     * Confusion count for each 30-second scene, indexed by scene number; it stays null for
     * students and until the first instructor reply arrives.
     */
    private List<Long> _confusionCounts;

    /**
     * Player position in milliseconds where the current watched interval began;
     * dispatchSetPlayWhenReady and dispatchSeekTo move it forward after each report.
     */
    private long _trackingStartTime;

    private enum VideoViewActionType {
        /**
         * The text of each constant is sent as the action name of a VideoView record, through
         * toString.
         */
        Start("Start"),
        Play("Play"),
        Seek("Seek");

        private final String text;

        VideoViewActionType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Bookmarks shown in the notebook list. Row positions index into it, so loadQuickNotebook
     * replaces it and the adapter together.
     */
    private List<RushBookmark> _studyList;
    /**
     * Reply to the UserdataLoader that onResume submits when a player already exists, and undoes
     * what onPause did. If the lesson has an audio file and the audio quality was not picked,
     * onPause switched to the audio file without setting _isPlayingAudio, so the chosen HD or SD
     * file is loaded again here. Without an audio file, onPause disabled the video renderer, which
     * is re-enabled here.
     */
    private final Handler getBookmarkHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean result = (boolean)msg.obj;

            if(!_chosenAudioFile.isEmpty()){
                if(!_isPlayingAudio){
                    if(_isPlayingHD){
                       swapMediaFile(_chosenHDFile);
                    } else {
                       swapMediaFile(_chosenSDFile);
                    }
                }
            } else {
                if(_videoRendererIndex != -1) {
                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(_videoRendererIndex, false));
                }
            }
            return true;
        }
    });
    /**
     * Reply to the SetMediaView submitted in onCreate; the handler returns true without reading
     * the message.
     */
    private final Handler attendanceViewResult = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            return true;
        }
    });
    /**
     * A note was created: reload the lesson's user data, and getRefreshBookmarkHandler then
     * rebuilds the notebook list from it.
     */
    private final Handler noteUpdateHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
                {
                        ApplicationContext.submitRunnableTask(new UserdataLoader(_playbackLesson, getRefreshBookmarkHandler));
            return true;
        }
    });
    /**
     * Shared by bookmark create and delete and by note update and delete: each change reloads the
     * lesson's user data before the list is redrawn.
     */
    private final Handler bookmarkChangeHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            ApplicationContext.submitRunnableTask(new UserdataLoader(_playbackLesson, getRefreshBookmarkHandler));
            return true;
        }
    });
    /**
     * After a reload, the scene marker is reset so the next checkPlayhead tick treats the current
     * scene as new and recomputes the bookmark and note flags from the fresh data.
     */
    private final Handler getRefreshBookmarkHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean result = (boolean)msg.obj;

            currentScene = -1;
            loadQuickNotebook();
            return true;
        }
    });

    /**
     * Scene last handled by checkPlayhead; -1 means none, which forces a full recheck on the next
     * tick.
     */
    int currentScene = -1;
    // Runs every second; a scene is a 30 second block of the video
    private final Runnable checkPlayhead = new Runnable() {
        @Override
        public void run() {
            // An exception anywhere in the body jumps past the postDelayed at the end, so polling
            // stops until setPlayerContent posts checkPlayhead again.
            try {
                long playheadTime = _player.getCurrentPosition();
                int playheadTimeInSeconds = (int)(playheadTime / 1000);
                // Integer division does the flooring. For example, 95,000 ms gives 95 s and 95 /
                // 30 = 3, so scene 3 covers 90 to 119 s.
                int sceneNum = (int)Math.floor(playheadTime / 1000 / 30);

                // The bookmark scan and the server request run only when the playhead enters a new
                // scene, not on every tick.
                if(currentScene != sceneNum){
                    currentScene = sceneNum;
                    _currentStudentBookmark = false;
                    _currentStudentNote = false;
                    _studentMenuBookmark.setLabelText(getString(R.string.slide_view_action_menu_bookmark));

                    // Video bookmarks with isBookmark true are bookmarks and those with isBookmark
                    // false are notes. A match in the current scene sets the matching flag, and a
                    // bookmark match also changes the menu label to unbookmark.
                    for (RushBookmark bookmark : _playbackLesson.bookmarks) {
                        if(bookmark.type == null){continue;}
                        if(bookmark.type.equals("video") && bookmark.isBookmark == true) {
                            // Bookmark timestamps are in milliseconds, so they use the same
                            // division as the playhead; a bookmark at 75,000 ms falls in scene 2.
                            int thisScene = (int)Math.floor(bookmark.videoBookmark.timestamp / 1000 / 30);
                            if(sceneNum == thisScene){
                                _currentStudentBookmark = true;
                                _studentMenuBookmark.setLabelText(getString(R.string.slide_view_action_menu_unbookmark));
                            }
                        } else if(bookmark.type.equals("video") && bookmark.isBookmark == false) {
                            int thisScene = (int)Math.floor(bookmark.videoBookmark.timestamp / 1000 / 30);
                            if(sceneNum == thisScene){
                                _currentStudentNote = true;
                            }
                        }
                    }
                    // Asks the server whether the student is confused at this second;
                    // studentVideoConfusionHandler combines that answer with the two flags set
                    // above.
                    ApplicationContext.submitRunnableTask(new GetStudentVideoConfusionState(_myActivity, _lessonId, playheadTimeInSeconds, studentVideoConfusionHandler));
                }

                // Re-posts itself, so the poll keeps running at one-second intervals.
                _playheadUpdate.postDelayed(this, 1000);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * First start after onResume: the lesson's user data is loaded, so the player can now be
     * built.
     */
    private final Handler getStartupBookmarkHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean result = (boolean)msg.obj;

            initializePlayer();
            return true;
        }
    });

    /**
     * Reply to the SetMediaView that sendVideoView submits; the handler returns true without
     * reading the message.
     */
    private final Handler videoViewResult = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            return true;
        }
    });

    /**
     * _myUrlManager has resolved the requested URLs: the player can be prepared, and the notebook
     * list can be drawn, because its thumbnails load through findCloudFrontUrl.
     */
    private final Handler CloudFrontManagerHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            setPlayerContent();
            loadQuickNotebook();
            return true;
        }
    });

    private final Handler studentVideoConfusionChangedHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            // Set before the request so onVisibilityChange does not start a second fetch of the
            // same state.
            isPullingConfusion = true;
            int seconds = (int)(_player.getCurrentPosition() / 1000);
            ApplicationContext.ApiLogger.logString("User Video Confusion Changed");
            // Reads the state back from the server at the current second instead of assuming the
            // toggle succeeded.
            ApplicationContext.submitRunnableTask(new GetStudentVideoConfusionState(_myActivity, _lessonId, seconds, studentVideoConfusionHandler));
            return true;
        }
    });

    private boolean _currentStudentConfusion;
    private boolean _currentStudentBookmark;
    private boolean _currentStudentNote;
    private final Handler studentVideoConfusionHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            // The reply ends the in-flight fetch; msg.obj must hold a Boolean.
            isPullingConfusion = false;
            _currentStudentConfusion = (boolean)msg.obj;

            if (_currentStudentConfusion) {
                ApplicationContext.ApiLogger.logString("User Confused In Scene");
                _studentMenuConfused.setLabelText(getString(R.string.slide_view_action_menu_notconfusing));
            } else {
                ApplicationContext.ApiLogger.logString("User Not Confused In Scene");
                _studentMenuConfused.setLabelText(getString(R.string.slide_view_action_menu_confusing));
            }

            // The strip is hidden only when the scene has no confusion, bookmark or note.
            // Otherwise each icon is shown or hidden by itself, so a scene with only a note shows
            // just the note icon.
            if(!_currentStudentConfusion && !_currentStudentBookmark && !_currentStudentNote){
                _videoViewNotification.setVisibility(View.GONE);
            } else {
                _videoViewNotification.setVisibility(View.VISIBLE);
                if(_currentStudentBookmark) {_notifBookmark.setVisibility(View.VISIBLE); } else {_notifBookmark.setVisibility(View.GONE); }
                if(_currentStudentNote) {_notifNote.setVisibility(View.VISIBLE); } else {_notifNote.setVisibility(View.GONE); }
                if(_currentStudentConfusion) {_notifConfusion.setVisibility(View.VISIBLE); } else {_notifConfusion.setVisibility(View.GONE); }
            }
            return true;
        }
    });

    private final Handler sectionToggleHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            // A null result, like toggles with discussions off, hides the question button. A
            // non-null result is cached in ApplicationContext, so onPrepareOptionsMenu uses it
            // next time without a new request.
            SectionToggles result = (SectionToggles) msg.obj;

            if (result != null) {
                ApplicationContext.CurrentSectionToggles = result;
                if(ApplicationContext.CurrentSectionToggles.discussions) {
                    setQuestionButtonListener();
                } else {
                    _questionButton.setVisible(false);
                }
            } else {
                _questionButton.setVisible(false);
            }

            return true;
        }
    });

    private final Handler videoConfusionHandler = new Handler(new Handler.Callback()
    {
        // The callback interface in which we define what to do with the message from the work thread
        @Override
        public boolean handleMessage(Message msg)
        {
            // The list's first map is read: keys are scene numbers as strings, and values are the
            // confusion counts for those scenes.
            List<Map> result = (List<Map>)msg.obj;
            ApplicationContext.ApiLogger.logString("Video Scenes with Confusion Counts: " + result.get(0).size());
            if(_player != null) {
                // Slot count comes from the duration in milliseconds. For example, 125,000 ms
                // gives 125 / 30 = 4.17, rounded up to 5, and the loop adds 6 slots, indexes 0 to
                // 5, which covers scene 4 where 125 s falls.
                double videoDuration = Math.ceil(_player.getDuration() / (double) 1000 / 30);
                _confusionCounts = new ArrayList<>();
                for (int i = 0; i < videoDuration + 1; i++) {
                    _confusionCounts.add(0l);
                }

                // Scenes missing from the map keep 0; each key must parse to an index inside the
                // list built above.
                for (Object mapItem : result.get(0).entrySet()) {
                    String key = ((Map.Entry<String, Long>) mapItem).getKey();
                    Long value = ((Map.Entry<String, Long>) mapItem).getValue();
                    _confusionCounts.set(Integer.valueOf(key),value);
                }
            }
            return true;
        }
    });

    /**
     * Finds the views, reads the lesson from the intent and the local database, records a view,
     * and wires the student actions, notebook list and settings buttons. Playback itself is built
     * later, by the onResume chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        // On systems where notification permission is asked at run time, it is requested first, so
        // a prompt may appear over this screen.
        maybeRequestNotificationPermission();
        _myGlobalContext = (ApplicationContext) getApplicationContext();
        _myActivity = this;

        setTitle("");
        _toolbar = (Toolbar) findViewById(R.id.videoViewToolbar);
        setSupportActionBar(_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup Intent
        Intent myIntent = getIntent();
        _lessonId = myIntent.getStringExtra("lessonId");
        _sectionId = myIntent.getStringExtra("sectionId");
        // The extra is read as an int, so it is a millisecond position below about 24.8 days; only
        // a positive value overrides _playerPosition.
        long seekTo = myIntent.getIntExtra("seekTo", 0);
        if(seekTo > 0){
            _playerPosition = seekTo;
        }

        // Local lookup by id; the result may be null, and initializePlayer repeats the lookup in
        // that case.
        _playbackLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);

        //  - Record the media view
        MediaView postData =
                new MediaView(
                        ApplicationContext.AlpInstitutionUserId,
                        _sectionId,
                        ApplicationContext.AlpUserRole.toString()
                );
        // Records that the lesson was opened, with no watched interval yet; later intervals go
        // through sendVideoView.
        ApplicationContext.submitRunnableTask (new SetMediaView(this, ApplicationContext.AlpInstitutionId, _lessonId, postData, attendanceViewResult));

        // The toolbar stays hidden until the player controller appears, since onVisibilityChange
        // gives it the controller's visibility.
        _toolbar.setVisibility(View.GONE);

        _priorUserAction = VideoViewActionType.Start;

        _playheadUpdate = new Handler();
        // -1 until onPause finds a video renderer to disable.
        _videoRendererIndex = -1;

        // Handle Cookies for streaming urls
        CookieHandler currentHandler = CookieHandler.getDefault();
        // Installed only when another handler is the default, so the same manager is kept across
        // instances.
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // The new manager is uninitialized, so the first getCloudFrontUrlsAndSetPlayerContent call
        // requests URLs instead of preparing at once.
        _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);


        _loadingBar = (ContentLoadingProgressBar) findViewById(R.id.videoViewLoadingVideo);
        _simpleExoPlayerView = (PlayerView) findViewById(R.id.player_view);
        _simpleExoPlayerView.setControllerVisibilityListener(this);
        _simpleExoPlayerView.requestFocus();
        // Routes play, pause and seek from the controller through the dispatch methods below,
        // which report watched intervals.
        _simpleExoPlayerView.setControlDispatcher(this);

        _videoSubtitles = (SubtitleView)findViewById(com.google.android.exoplayer2.R.id.exo_subtitles);

        // Setup _videoSettingsSheet
        createBottomSheet();

        _videoViewNotification = (LinearLayout)findViewById(R.id.video_view_notification);
        _notifBookmark = (ImageView)findViewById(R.id.video_view_notification_bookmarked);
        _notifNote = (ImageView)findViewById(R.id.video_view_notification_note);
        _notifConfusion = (ImageView)findViewById(R.id.video_view_notification_confused);

        // Setup _studentMenu
        _studentMenu = (FloatingActionMenu)findViewById(R.id.video_view_student_action_menu);

        _studentMenuConfused = (FloatingActionButton)findViewById(R.id.video_view_student_action_menu_confusing);
        // Sends the opposite of the current confusion state at the current whole second. Its reply
        // handler then reads the state back, and the menu closes even without a player.
        _studentMenuConfused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_player != null) {
                    long confusionTimeInSeconds = _player.getCurrentPosition() / 1000;
                    ApplicationContext.submitRunnableTask(new SetStudentVideoConfusionState(_myActivity, _lessonId, confusionTimeInSeconds, !_currentStudentConfusion, studentVideoConfusionChangedHandler));
                }

                _studentMenu.close(true);
            }
        });

        _studentMenuBookmark = (FloatingActionButton)findViewById(R.id.video_view_student_action_menu_bookmark);
        // Deletes the bookmark in the current scene if there is one, otherwise creates a bookmark
        // at the exact playhead in milliseconds. For example, a playhead of 61,500 ms is in scene
        // 2, so a bookmark at 75,000 ms is deleted; with several in one scene, the last one found
        // is deleted.
        _studentMenuBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long playheadTime = _player.getCurrentPosition();
                int sceneNum = (int)Math.floor(playheadTime / 1000 / 30);
                String bookmarkId = "";
                for (RushBookmark bookmark : _playbackLesson.bookmarks) {
                    if(bookmark.type != null){
                        if(bookmark.isBookmark && bookmark.type.equals("video") && sceneNum == (int)Math.floor((bookmark.videoBookmark.timestamp / 1000 / 30)))  {
                            bookmarkId = bookmark.getId();
                        }
                    }
                }
                Analytics.sendAnalyticData("interaction", "Button_Click", "bookmark_slide");
                if(bookmarkId.isEmpty()){ // Create Bookmark
                    ApplicationContext.submitRunnableTask(new CreateBookmarkForLesson(_myActivity, _lessonId, null, (int)playheadTime, bookmarkChangeHandler));
                } else {
                    ApplicationContext.submitRunnableTask(new DeleteBookmarkForLesson(_myActivity, bookmarkId, bookmarkChangeHandler));
                }

                _studentMenu.close(true);
            }
        });

        _studentMenuNote = (FloatingActionButton)findViewById(R.id.video_view_student_action_menu_note);
        // Opens a note dialog for the current position with two preset texts and a free-text
        // option; OK creates the note and Cancel only closes the dialog.
        _studentMenuNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(VideoViewActivity.this);
                View dialogView = li.inflate(R.layout.dialog_note, null);
                AlertDialog.Builder noteDialogBuilder = new AlertDialog.Builder(VideoViewActivity.this);

                noteDialogBuilder.setView(dialogView);

                final TextView displayText = (TextView) dialogView.findViewById(R.id.dialog_note_text_header);
                final EditText customText = (EditText) dialogView.findViewById(R.id.dialog_note_radio_edittext);
                final RadioButton reviewLater = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_later);
                final RadioButton onTest = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_test);
                final RadioButton otherText = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_text);
                customText.setVisibility(View.GONE);
                final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.dialog_note_radio_group);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        // Only the free-text option shows the edit field and forces the keyboard
                        // open; any other choice hides both again.
                        if (rb.equals(otherText)) {
                            customText.setVisibility(View.VISIBLE);
                            customText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(customText, InputMethodManager.SHOW_FORCED);
                        } else {
                            // Hiding the keyboard is wrapped in try, so a failure there does not
                            // stop the edit field from being hidden.
                            try {
                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                            } catch (Exception ex) {
                            }
                            customText.setVisibility(View.GONE);
                        }
                    }

                });

                // The position is taken when the dialog opens, so the note is stamped with that
                // time even if playback continues while the user types.
                long playerPos = _player.getCurrentPosition();
                displayText.setText(getString(R.string.activity_videoview_dialog_create_note) + TextFormat.mediaDisplayTime((int) playerPos));

                noteDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.generic_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String newNote = "";
                                try {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                                } catch (Exception ex) {
                                }
                                // With no option checked, newNote stays empty and is sent as it
                                // is. For free text, analytics receives only its length, not the
                                // words.
                                if (reviewLater.isChecked()) {
                                    newNote = "Review Later";
                                    Analytics.sendAnalyticData("video_note", "create", newNote);
                                } else if (onTest.isChecked()) {
                                    newNote = "On Test";
                                    Analytics.sendAnalyticData("video_note", "create", newNote);
                                } else if (otherText.isChecked()) {
                                    newNote = customText.getText().toString();
                                    Analytics.sendAnalyticData("video_note", "create", String.valueOf(newNote.length()));
                                }
                                _studentMenu.close(false);
                                // The media id and the position taken when the dialog opened go
                                // with the note; noteUpdateHandler then reloads user data.
                                ApplicationContext.submitRunnableTask(new CreateNoteForLesson(_myActivity, _lessonId, newNote, null, null, _playbackLesson.mediaId, (int)playerPos, noteUpdateHandler));
                            }
                        }).setNegativeButton(getString(R.string.generic_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                                } catch (Exception ex) {
                                }
                                _studentMenu.close(false);
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = noteDialogBuilder.create();
                alertDialog.show();
            }
        });

        ImageButton _videoSettings = (ImageButton)findViewById(R.id.videoSettings);
        _videoSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is built once by createBottomSheet and shown again on each tap.
                _videoSettingsSheet.show();
            }
        });

        _swapButton = (ImageButton)findViewById(R.id.videoSwap);
        _swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the primary and secondary video; toggleMediaFile refuses while
                // audio is playing.
                toggleMediaFile();
            }
        });

        _HDFiles = new ArrayList<>();
        _SDFiles = new ArrayList<>();

        _slideout = (SlidingLayer)findViewById(R.id.videoQuickRefreshSlideout);
        // Instructors get no notebook slideout; onPrepareOptionsMenu also hides the study guide
        // item for them.
        if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)){
            _slideout.setVisibility(View.GONE);
        }

        _studyList = new ArrayList<>();
        _notebookList = (ListView)findViewById(R.id.videoQuickList);
        _notebookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Seeks the player directly, not through dispatchSeekTo, so jumping to a bookmark
                // does not report a watched interval.
                RushBookmark bookmark = _studyList.get(position);
                _player.seekTo(bookmark.videoBookmark.timestamp);
            }
        });
        _notebookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a bookmark asks to confirm deletion; on a note it opens the note
                // dialog to edit or delete it.
                final RushBookmark selectedBookmark = _studyList.get(position);
                final AlertDialog.Builder confirmDialogBuilder;

                if(selectedBookmark.isBookmark) {
                    confirmDialogBuilder = DialogConfirm.create(VideoViewActivity.this, getString(R.string.activity_studyguide_delete_bookmark_confirmation));

                    confirmDialogBuilder.setPositiveButton(getString(R.string.generic_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    Analytics.sendAnalyticData("interaction", "Button_Click", "delete_bookmark");

                                    ApplicationContext.submitRunnableTask(new DeleteBookmarkForLesson(_myActivity, selectedBookmark.getId(), bookmarkChangeHandler));
                                }
                            });

                    confirmDialogBuilder.setNegativeButton(R.string.generic_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                    confirmDialogBuilder.show();
                } else {
                    LayoutInflater li = LayoutInflater.from(VideoViewActivity.this);
                    View dialogView = li.inflate(R.layout.dialog_note, null);
                    AlertDialog.Builder noteDialogBuilder = new AlertDialog.Builder(VideoViewActivity.this);

                    noteDialogBuilder.setView(dialogView);

                    final TextView displayText = (TextView) dialogView.findViewById(R.id.dialog_note_text_header);
                    final EditText customText = (EditText) dialogView.findViewById(R.id.dialog_note_radio_edittext);
                    final RadioButton reviewLater = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_later);
                    final RadioButton onTest = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_test);
                    final RadioButton otherText = (RadioButton) dialogView.findViewById(R.id.dialog_note_radio_text);
                    final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.dialog_note_radio_group);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            RadioButton rb = (RadioButton) group.findViewById(checkedId);
                            if (rb.equals(otherText)) {
                                customText.setVisibility(View.VISIBLE);
                                customText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(customText, InputMethodManager.SHOW_FORCED);
                            } else {
                                try {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                                } catch (Exception ex) {
                                }
                                customText.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The saved text chooses the preselected option. Text equal to neither preset
                    // string resource opens as free text, with the keyboard forced open.
                    if (selectedBookmark.displayText.equals(getString(R.string.dialog_note_on_test))) {
                        onTest.setChecked(true);
                        customText.setVisibility(View.GONE);
                    } else if(selectedBookmark.displayText.equals(getString(R.string.dialog_note_review_later))) {
                        reviewLater.setChecked(true);
                        customText.setVisibility(View.GONE);
                    } else {
                        otherText.setChecked(true);
                        customText.setVisibility(View.VISIBLE);
                        customText.setText(selectedBookmark.displayText);
                        customText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(customText, InputMethodManager.SHOW_FORCED);
                    }

                    displayText.setText(getString(R.string.activity_slideview_dialog_editnote));

                    noteDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.generic_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String newNote = "";
                                    try {
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                                    } catch (Exception ex) {
                                    }
                                    if (reviewLater.isChecked()) {
                                        newNote = getString(R.string.dialog_note_review_later);
                                        Analytics.sendAnalyticData("video_note", "update", "Review Later");
                                    } else if (onTest.isChecked()) {
                                        newNote = getString(R.string.dialog_note_on_test);
                                        Analytics.sendAnalyticData("video_note", "update", "On Test");
                                    } else if (otherText.isChecked()) {
                                        newNote = customText.getText().toString();
                                        Analytics.sendAnalyticData("video_note", "update", String.valueOf(newNote.length()));
                                    }
                                    // Only the text changes; the note keeps its id and timestamp.
                                    ApplicationContext.submitRunnableTask(new UpdateNoteForLesson(selectedBookmark.getId(), newNote, bookmarkChangeHandler));
                                }
                            }).setNegativeButton(getString(R.string.generic_dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(customText.getWindowToken(), 0);
                                    } catch (Exception ex) {
                                    }
                                    dialog.cancel();
                                }
                            }).setNeutralButton(getString(R.string.menu_response_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    Analytics.sendAnalyticData("interaction", "Button_Click", "delete_note");

                                    // The neutral button deletes the note through the same request
                                    // that deletes bookmarks.
                                    ApplicationContext.submitRunnableTask(new DeleteBookmarkForLesson(_myActivity, selectedBookmark.getId(), bookmarkChangeHandler));
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = noteDialogBuilder.create();
                    alertDialog.show();
                }

                // Returning true consumes the long press, so the row's tap handler does not also
                // seek.
                return true;
            }
        });

        _swypeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.videoQuickRefresh);

        _overlayLayout = (LinearLayout) findViewById(R.id.videoQuickNotificationLayout);

        // Autoplay starts on by default; releasePlayer may overwrite it with the player's state
        // before a rebuild.
        _shouldAutoPlay = true;

        _hasCaptions = false;
    }

    /**
     * Rebuilds the notebook from the lesson's in-memory bookmarks and needs _playbackLesson
     * loaded. Entries of type video or multiple are kept and sorted by RushBookmark's own
     * ordering. A new adapter is set each time, so rows and _studyList stay aligned, and an empty
     * list shows the overlay in place of rows.
     */
    private void loadQuickNotebook(){
        _studyList = new ArrayList<>();
        for (RushBookmark bookmark : _playbackLesson.bookmarks) {
            if(bookmark.type == null){continue;}
            if(bookmark.type.equals("video") || bookmark.type.equals("multiple")) {
                _studyList.add(bookmark);
            }
        }

        Collections.sort(_studyList);

        VideoNotebookListAdapter arrayAdapter = new VideoNotebookListAdapter(this, R.layout.list_notebook_row, _studyList);
        _notebookList.setAdapter(arrayAdapter);

        if (_studyList.size() == 0) {
            _overlayLayout.setVisibility(View.VISIBLE);
        } else {
            _overlayLayout.setVisibility(View.GONE);
        }


        // Ends the pull-to-refresh spinner, in case this rebuild was started by a refresh.
        _swypeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds the settings sheet with three entries: quality, captions and speed. Quality and speed
     * each open a second sheet whose choices call setQuality or setSpeed. The captions entry
     * toggles the subtitle view and its title directly.
     */
    private void createBottomSheet(){
        final Activity parentActivity = this;
        _videoSettingsSheet =  new BottomSheet.Builder(this).title(getString(R.string.video_view_activity_bottomsheet_title)).sheet(R.menu.video_settings).listener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case R.id.mnu_video_settings_quality:
                        // Quality codes 1, 2 and 3 mean audio, SD and HD; an audio-only lesson
                        // gets a toast instead of the choices.
                        if(!_isAudioOnly) {
                            new BottomSheet.Builder(parentActivity).title(getString(R.string.video_view_activity_bottomsheet_quality_title)).sheet(R.menu.video_settings_quality).listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.mnu_video_settings_quality_audio:
                                            setQuality(1);
                                            break;
                                        case R.id.mnu_video_settings_quality_sd:
                                            setQuality(2);
                                            break;
                                        case R.id.mnu_video_settings_quality_hd:
                                            setQuality(3);
                                            break;
                                    }
                                }
                            }).build().show();
                        } else {
                            Toast.makeText(_myActivity, getString(R.string.video_view_activity_bottomsheet_audio_toast), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.mnu_video_settings_cc:
                        // Captions are switched by view visibility alone, and the entry's title
                        // shows the new state.
                        if(_videoSubtitles.getVisibility() == View.GONE) {
                            _videoSubtitles.setVisibility(View.VISIBLE);
                            _videoSettingsMenu.findItem(R.id.mnu_video_settings_cc).setTitle(getString(R.string.mnu_video_settings_caption_on));
                        } else {
                            _videoSubtitles.setVisibility(View.GONE);
                            _videoSettingsMenu.findItem(R.id.mnu_video_settings_cc).setTitle(getString(R.string.mnu_video_settings_caption_off));
                        }
                        break;
                    case R.id.mnu_video_settings_speed:
                        new BottomSheet.Builder(parentActivity).title(getString(R.string.video_view_activity_bottomsheet_speed_title)).sheet(R.menu.video_settings_speed).listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.mnu_video_settings_speed_p5:
                                        setSpeed(0.5f, "0.5");
                                        break;
                                    case R.id.mnu_video_settings_speed_p75:
                                        setSpeed(0.75f, "0.75");
                                        break;
                                    case R.id.mnu_video_settings_speed_1p0:
                                        setSpeed(1.0f, "1.0");
                                        break;
                                    case R.id.mnu_video_settings_speed_1p25:
                                        setSpeed(1.25f, "1.25");
                                        break;
                                    case R.id.mnu_video_settings_speed_1p5:
                                        setSpeed(1.5f, "1.5");
                                        break;
                                    case R.id.mnu_video_settings_speed_1p75:
                                        setSpeed(1.75f, "1.75");
                                        break;
                                    case R.id.mnu_video_settings_speed_2p0:
                                        setSpeed(2.0f, "2.0");
                                        break;
                                }
                            }
                        }).build().show();
                        break;
                }
            }
        }).build();

        // Kept so later code can change titles and visibility of the sheet's entries without
        // rebuilding it.
        _videoSettingsMenu = _videoSettingsSheet.getMenu();
    }

    /**
     * Changes speed while keeping pitch at 1.0, so voices keep their normal tone at any speed. The
     * toast and the speed entry's title show the chosen value, for example 1.25.
     */
    private void setSpeed(float speed, String speedName){
        Toast.makeText(VideoViewActivity.this, getString(R.string.mnu_video_settings_speed) + " " + speedName, Toast.LENGTH_SHORT).show();
        _player.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
        _videoSettingsMenu.findItem(R.id.mnu_video_settings_speed).setTitle(getString(R.string.mnu_video_settings_speed) + " " + speedName);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Releasing here makes the next onResume rebuild the player. Autoplay is forced on for the
        // new intent. Another lesson is read from the intent, with its own URLs and start time.
        releasePlayer();
        _shouldAutoPlay = true;
        setIntent(intent);
        // For the same lesson nothing is reread, and playback resumes from the position
        // releasePlayer saved. A different lesson gets a new URL manager and a start position from
        // the intent, which falls back to the lesson's saved time when it is 0.
        if (!_lessonId.equals(intent.getStringExtra("lessonId"))) {
            _lessonId = intent.getStringExtra("lessonId");
            _sectionId = intent.getStringExtra("sectionId");
            _playbackLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);
            _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);
            _playerPosition = intent.getIntExtra("seekTo", 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * First checks whether the resolved URLs have expired, then starts the next step: a new player
     * when none exists, or restoring video on the existing one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(_myUrlManager.isInitialized()) {
            Date myNow = new Date();
            // Reaching the expiry moment counts as expired too. The user is sent to the splash
            // screen with a fresh task stack, and this activity finishes.
            if (myNow.after(_myUrlManager.DataExpires) || myNow.equals(_myUrlManager.DataExpires)) {
                final AlertDialog.Builder confirmDialogBuilder = DialogConfirm.create(this,
                        getString(R.string.activity_data_expired_message));

                confirmDialogBuilder.setPositiveButton(getString(R.string.generic_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                Analytics.sendAnalyticData("data_expired", "video_view", ApplicationContext.AlpInstitutionUserId);
                                Intent myIntent = new Intent(getApplicationContext(),
                                        SplashScreenActivity.class);
                                TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(myIntent)
                                        .startActivities();
                                finish();
                            }
                        });
                DialogConfirm.showDialog(confirmDialogBuilder, false);
            }
        }

        // Both paths first reload the lesson's user data. The reply builds the player on first
        // start and restores the video track on a return.
        if(_player == null) {
            ApplicationContext.submitRunnableTask(new UserdataLoader(_playbackLesson, getStartupBookmarkHandler));
        } else {
            ApplicationContext.submitRunnableTask(new UserdataLoader(_playbackLesson, getBookmarkHandler));
        }
    }

    /**
     * Saves user data and the playback position. It then leaves the player running with sound
     * only: it disables the video renderer, or, when the lesson has an audio file, loads that
     * file. A player still at position 0 is left as it is.
     */
    @Override
    public void onPause() {
        super.onPause();
        ApplicationContext.saveUserData();

        if (_player != null) {
            if (_player.getCurrentPosition() > 0) {
                _playbackLesson.videoPlaybackTime = _player.getCurrentPosition();
                _playbackLesson.save();

                _videoRendererIndex = -1;
                if (_chosenAudioFile.isEmpty()) {
                    // The first renderer of video type is the one disabled; its index is kept for
                    // getBookmarkHandler to enable it again.
                    for (int i = 0; i < _player.getRendererCount(); i++) {
                        if (_player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            _videoRendererIndex = i;
                            break;
                        }
                    }

                    if (_videoRendererIndex != -1) {
                        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(_videoRendererIndex, true));
                    }
                } else if (!_isPlayingAudio) {
                    // Skipped when audio was already chosen from the quality sheet, since that
                    // file is already playing.
                    swapMediaFile(_chosenAudioFile);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reports the last watched interval and shuts the player down. If the player was already
     * released, the position releasePlayer saved closes the interval instead. Errors go to
     * analytics instead of being thrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            if(_player != null) {
                sendVideoView(_trackingStartTime, (int) _player.getCurrentPosition(), _priorUserAction);
                shutdownPlayer();
            } else if (_playerPosition != _trackingStartTime) {
                sendVideoView(_trackingStartTime, _playerPosition, _priorUserAction);
            }
        }  catch(Exception ex) {
            Analytics.sendAnalyticData("Video Playback", "error", "Player destroyed before shutdown: " + ex.getMessage());
        }
    }

    /**
     * Reports one watched interval in whole seconds. Empty or backward intervals are dropped. For
     * example, start 12,400 ms and position 47,900 ms are sent as 12 and 47, with the action label
     * that opened the interval.
     */
    private void sendVideoView(long startTime, long position, VideoViewActionType action){
        if(position <= startTime){
            return;
        }

        VideoView thisView = new VideoView(_playbackLesson.mediaId, (int)startTime / 1000, (int)position / 1000, action.toString());
        VideoView[] viewData = new VideoView[1];
        viewData[0] = thisView;

        MediaView postData =
                new MediaView(
                        ApplicationContext.AlpInstitutionUserId,
                        _sectionId,
                        ApplicationContext.AlpUserRole.toString(),
                        viewData
                );
        ApplicationContext.submitRunnableTask (new SetMediaView(this, ApplicationContext.AlpInstitutionId, _lessonId, postData, videoViewResult));
    }

    /**
     * Polling stops before the release, so checkPlayhead does not run against a player that is
     * gone.
     */
    private void shutdownPlayer(){
        _playheadUpdate.removeCallbacks(checkPlayhead);
        if(_player != null) {
            if(_player.getCurrentPosition() > 0) {
                _playbackLesson.videoPlaybackTime = _player.getCurrentPosition();
                _playbackLesson.save();
            }
        }

        releasePlayer();
    }

    /**
     * If the URLs are already resolved, the player is prepared at once, as after a file swap.
     * Otherwise one request collects every media file, the caption file when _hasCaptions is set,
     * and each video bookmark thumbnail, and the reply reaches CloudFrontManagerHandler.
     * initializePlayer sets _hasCaptions before calling this.
     */
    private void getCloudFrontUrlsAndSetPlayerContent(){
        if(_myUrlManager.isInitialized()) {
            setPlayerContent();
        } else {
            List<String> filesToGetUrls = new ArrayList<>();
            for (RushMedia media : _playbackLesson.mediaFiles) {
                filesToGetUrls.add(media.s3url);
            }

            if(_hasCaptions) {
                filesToGetUrls.add(_playbackLesson.captionUri);
            }

            for (RushBookmark bookmark : _playbackLesson.bookmarks) {
                if(bookmark.type != null){
                    if(bookmark.type.equals("video") || bookmark.type.equals("multiple")) {
                        filesToGetUrls.add(bookmark.videoBookmark.thumbnailUrl);
                    }
                }
            }

            String[] s3Urls = new String[filesToGetUrls.size()];
            s3Urls = filesToGetUrls.toArray(s3Urls);

            _myUrlManager.getCloudFrontUrls(s3Urls);
        }
    }

    /**
     * Does nothing without a player. _contentUri holds an s3url, which is mapped to its resolved
     * URL and loaded as one progressive stream. Captions, when present, are merged in as an
     * English WebVTT text track. The stored position is applied, and the playhead poll is started.
     */
    private void setPlayerContent() {
        if (_player != null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "Echo360"), bandwidthMeter);

            String urlString = _myUrlManager.findCloudFrontUrl(_contentUri.toString());
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(urlString));
            ApplicationContext.ApiLogger.logString("Loading media into player: " + urlString);
            if (_hasCaptions) {
                Format subtitleFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT,
                        Format.NO_VALUE, "en");
                MediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(
                        Uri.parse(_myUrlManager.findCloudFrontUrl(_playbackLesson.captionUri)),
                        subtitleFormat, C.TIME_UNSET);
                MediaSource videoSourceWithSubtitle = new MergingMediaSource(mediaSource, subtitleSource);
                _player.prepare(videoSourceWithSubtitle);
            } else {
                _player.prepare(mediaSource);
            }

            if(_playerPosition > 0){
                // Seeking after prepare starts playback at the resumed or requested spot instead
                // of at the beginning.
                _player.seekTo(_playerPosition);
            }

            _playheadUpdate.post(checkPlayhead);
        }
    }

    /**
     * Sets up playback for the current lesson. It starts the background media service and resets
     * the file choices. It sorts the lesson's files by kind and quality, picks the file to play,
     * builds the player if none exists and fixes the start position. Then it requests URLs, and
     * the reply prepares the player.
     */
    private void initializePlayer() {
        ApplicationContext.ApiLogger.logString("Preparing to play back lesson: " + _lessonId);

        if (_playbackLesson == null) {
            _playbackLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);
        }

        Intent myBackgroundService = new Intent(this, BackgroundMedia.class);
        myBackgroundService.putExtra("lessonName", _playbackLesson.name);
        myBackgroundService.putExtra("lessonId", _lessonId);
        myBackgroundService.putExtra("sectionId", _sectionId);

        // The foreground service gets the lesson's name and ids; releasePlayer stops it again.
        startForegroundService(myBackgroundService);

        setTitle(_playbackLesson.name);

        // Cleared first, so files from a lesson loaded earlier are not kept when this method runs
        // again.
        _chosenSDFile = "";
        _chosenHDFile = "";
        _chosenAudioFile = "";
        _HDFiles.clear();
        _SDFiles.clear();

        Analytics.sendAnalyticData("lesson_video_playback", "lesson_id", _lessonId);

        if(_videoSettingsSheet == null){
            createBottomSheet();
        }

        if(_videoSettingsMenu == null) {
            _videoSettingsMenu = _videoSettingsSheet.getMenu();
        }

        // The caption entry appears only when the lesson has a caption file, and subtitles start
        // hidden in both cases.
        if(_playbackLesson.captionUri != null && !_playbackLesson.captionUri.isEmpty()){
            //  There are Captions
            _hasCaptions = true;
            _videoSubtitles.setVisibility(View.GONE);
            if(_videoSettingsMenu.findItem(R.id.mnu_video_settings_cc) != null) {
                _videoSettingsMenu.findItem(R.id.mnu_video_settings_cc).setVisible(true);
                _videoSettingsMenu.findItem(R.id.mnu_video_settings_cc).setTitle(getString(R.string.mnu_video_settings_caption_off));
            }
        } else {
            _videoSubtitles.setVisibility(View.GONE);
            if(_videoSettingsMenu.findItem(R.id.mnu_video_settings_cc) != null) {
                _videoSettingsMenu.findItem(R.id.mnu_video_settings_cc).setVisible(false);
            }
        }

        _videoSettingsMenu.findItem(R.id.mnu_video_settings_speed).setTitle(getString(R.string.mnu_video_settings_speed) + " Normal");

        ApplicationContext.ApiLogger.logString("Processing Available Media Files: " + _playbackLesson.mediaFiles.size());

        // Audio files go to _chosenAudioFile, and the last one wins. Primary files fill the chosen
        // HD and SD slots. Secondary files are only added to the lists, for toggleMediaFile to
        // use.
        for (RushMedia file : _playbackLesson.mediaFiles) {

            ApplicationContext.ApiLogger.logString("File Info: " + file.s3url);

            if (file.isAudio) {
                _chosenAudioFile = file.s3url;
            } else {
                if (file.isPrimary && file.isHighQuality) {
                    ApplicationContext.ApiLogger.logString("Found Primary HD [" + file.height + "] file: " + file.s3url);
                    _HDFiles.add(file);
                    _chosenHDFile = file.s3url;
                } else if (file.isPrimary && !file.isHighQuality) {
                    ApplicationContext.ApiLogger.logString("Found Primary SD [" + file.height + "] file: " + file.s3url);
                    _SDFiles.add(file);
                    _chosenSDFile = file.s3url;
                } else if (!file.isPrimary && file.isHighQuality) {
                    ApplicationContext.ApiLogger.logString("Found Secondary HD [" + file.height + "] file: " + file.s3url);
                    _HDFiles.add(file);
                } else if (!file.isPrimary && !file.isHighQuality) {
                    ApplicationContext.ApiLogger.logString("Found Secondary SD [" + file.height + "] file: " + file.s3url);
                    _SDFiles.add(file);
                }
            }
        }


        // Preference is HD, then SD, then audio. For example, a lesson with only an SD primary
        // starts on SD with _isPlayingHD false.
        if (!_chosenHDFile.isEmpty()) {
            _contentUri = Uri.parse(_chosenHDFile);
            _isPlayingHD = true;
        } else if (!_chosenSDFile.isEmpty()) {
            _contentUri = Uri.parse(_chosenSDFile);
            _isPlayingHD = false;
        } else {
            _isAudioOnly = true;
            _contentUri = Uri.parse(_chosenAudioFile);
            _isPlayingAudio = true;
        }

        // Off Wi-Fi, SD is used when both qualities exist; with only one quality, that one plays
        // anyway.
        if (!Connectivity.isConnectedWifi(_myGlobalContext)) {
            if (!_chosenHDFile.isEmpty() && !_chosenSDFile.isEmpty()) {
                _contentUri = Uri.parse(_chosenSDFile);
                _isPlayingHD = false;
            }
        }

        updateQualityButton();

        // The swap button stays only when at least one quality has a secondary file.
        if (!hasMultipleMedia()) {
            _swapButton.setVisibility(View.GONE);
        }

        ApplicationContext.ApiLogger.logString("Loading Media File into _player: " + _contentUri);

        // Built once. Later runs, such as swapMediaFile without a player, reuse the existing
        // player and only reload content.
        if (_player == null) {
            ExoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // Extension renderers are off, so only the platform's built-in decoders are used.
            _player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)).setTrackSelector(trackSelector).setBandwidthMeter(BANDWIDTH_METER).build();
            _player.addListener(this);

            _eventLogger = new EchoMediaLogger(trackSelector);
            _player.addListener(_eventLogger);
            _player.addAnalyticsListener(_eventLogger);
            _player.addMetadataOutput(_eventLogger);
            _simpleExoPlayerView.setPlayer(_player);
            _player.setPlayWhenReady(_shouldAutoPlay);
            // A timeout of 0 keeps the controller on screen until the user hides it, instead of
            // hiding it after a delay.
            _simpleExoPlayerView.setControllerShowTimeoutMs(0);

        }

        // The lesson's saved time is used only when no explicit seek was given. For example,
        // seekTo 0 and a saved 300,000 ms start at five minutes.
        if((_playerPosition == 0) && (_playbackLesson.videoPlaybackTime > 0)){
            _playerPosition = _playbackLesson.videoPlaybackTime;
        }

        // The first watched interval is counted from the start position, not from zero.
        if(_playerPosition > 0){
            _trackingStartTime = _playerPosition;
        }

        getCloudFrontUrlsAndSetPlayerContent();
    }

    /**
     * Stops the background service and keeps the autoplay flag and position for the next
     * initializePlayer. It drops the player, track selector and logger. User data is saved even
     * when there was no player.
     */
    private void releasePlayer() {
        if (_player != null) {
            stopService(new Intent(this, BackgroundMedia.class));

            _shouldAutoPlay = _player.getPlayWhenReady();
            _playerPosition = _player.getCurrentPosition();
            _player.release();
            _player = null;
            trackSelector = null;
            _eventLogger = null;
        }
        ApplicationContext.saveUserData();
    }

    /**
     * True when either quality list holds more than one file. For example, HD [primary, secondary]
     * with SD [primary] gives true, while one HD and one SD gives false.
     */
    private boolean hasMultipleMedia() {
        if(_HDFiles != null && _SDFiles != null) {
            if (_HDFiles.size() > 1 || _SDFiles.size() > 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Changes files on the live player at the current position, reusing the URLs already resolved.
     * Without a player it runs initializePlayer, which picks the file from the lesson again
     * instead of using nextFile.
     */
    private void swapMediaFile(String nextFile) {
        if (_player != null) {
            _playerPosition = _player.getCurrentPosition();
            _player.stop();
            _contentUri = Uri.parse(nextFile);

            ApplicationContext.ApiLogger.logString("Loading Media File: " + _contentUri);
            getCloudFrontUrlsAndSetPlayerContent();
        } else {
            initializePlayer();
        }
    }

    /**
     * Flips between primary and secondary, takes the last matching file from each quality list,
     * then reloads at the current quality. A quality with no matching file keeps its previous
     * choice.
     */
    private void toggleMediaFile() {
        if (_isPlayingAudio) {
            Toast.makeText(this, "Playing audio only. Switch to a video track to toggle", Toast.LENGTH_SHORT).show();
        } else {
            if (_isPlayingPrimary) {
                _isPlayingPrimary = false;
                for (RushMedia media : _HDFiles) {
                    if (!media.isPrimary) {
                        _chosenHDFile = media.s3url;
                    }
                }
                for (RushMedia media : _SDFiles) {
                    if (!media.isPrimary) {
                        _chosenSDFile = media.s3url;
                    }
                }
            } else {
                _isPlayingPrimary = true;
                for (RushMedia media : _HDFiles) {
                    if (media.isPrimary) {
                        _chosenHDFile = media.s3url;
                    }
                }
                for (RushMedia media : _SDFiles) {
                    if (media.isPrimary) {
                        _chosenSDFile = media.s3url;
                    }
                }
            }

            if (_isPlayingHD) {
                swapMediaFile(_chosenHDFile);
            } else {
                swapMediaFile(_chosenSDFile);
            }
        }
    }

    /**
     * Sets the quality entry's title from the current flags, so it names audio, HD or SD.
     */
    private void updateQualityButton() {
        if (_isPlayingAudio) {
            _videoSettingsMenu.findItem(R.id.mnu_video_settings_quality).setTitle(getString(R.string.mnu_video_settings_quality_audio));
        } else {
            if (_isPlayingHD) {
                _videoSettingsMenu.findItem(R.id.mnu_video_settings_quality).setTitle(getString(R.string.mnu_video_settings_quality_hd));
            } else {
                _videoSettingsMenu.findItem(R.id.mnu_video_settings_quality).setTitle(getString(R.string.mnu_video_settings_quality_sd));
            }
        }

    }

    /**
     * Codes: 1 is audio, 2 is SD, 3 is HD, matching the quality sheet. Each case does nothing if
     * that quality is already playing, and audio does nothing for a lesson without an audio file.
     */
    public void setQuality(int type) {
        switch (type) {
            case 1: {
                // Audio is chosen only when the lesson has an audio file; HD is switched off, and
                // the later HD or SD choice switches audio off again.
                if (!_isPlayingAudio && !_chosenAudioFile.isEmpty()) {
                    _isPlayingAudio = true;
                    _isPlayingHD = false;
                    swapMediaFile(_chosenAudioFile);
                    Analytics.sendAnalyticData("interaction", "Button_Click", "Video_Playback_Quality_Audio");
                }
                break;
            }
            case 2: {
                // SD reloads when leaving HD or audio; if SD is already playing, nothing changes.
                if (_isPlayingHD || _isPlayingAudio) {
                    _isPlayingAudio = false;
                    _isPlayingHD = false;
                    swapMediaFile(_chosenSDFile);
                    Analytics.sendAnalyticData("interaction", "Button_Click", "Video_Playback_Quality_SD");
                }
                break;
            }
            case 3: {
                if (!_isPlayingHD) {
                    _isPlayingAudio = false;
                    _isPlayingHD = true;
                    swapMediaFile(_chosenHDFile);
                    Analytics.sendAnalyticData("interaction", "Button_Click", "Video_Playback_Quality_HD");
                }
                break;
            }
        }

        // The title is refreshed even when nothing changed, which keeps it in step with the flags.
        updateQualityButton();
    }


    // [System Event Handling]
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated on each prepare, so role and lesson state decide
        // visibility afresh each time.
        menu.clear();
        getMenuInflater().inflate(R.menu.video_player, menu);

        MenuItem videoConfusionButton = menu.findItem(R.id.action_video_confusion);
        _mnuConfusionCount = (TextView) menu.findItem(R.id.action_video_confusion)
                .getActionView().findViewById(R.id.actionbar_confusion_text);
        _mnuConfusionCount.setVisibility(View.GONE);
        MenuItem videoStudyGuideButton = menu.findItem(R.id.action_video_study_guide);
        // Students get the study guide item, which opens the notebook slideout.
        if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
            videoStudyGuideButton.setVisible(true);
        } else {
            videoStudyGuideButton.setVisible(false);
        }

        MenuItem videoLaunchSlideshow = menu.findItem(R.id.action_view_slides);
        // Slides are offered only when the lesson has a slide deck and that deck is published.
        if(_playbackLesson != null && _playbackLesson.slideDeck != null) {
            if (_playbackLesson.isSlideDeckPublished) {
                videoLaunchSlideshow.setVisible(true);
            } else {
                videoLaunchSlideshow.setVisible(false);
            }
        } else {
            videoLaunchSlideshow.setVisible(false);
        }

        // Instructors see a count starting at "0", which onVisibilityChange replaces with the
        // current scene's count; students lose the confusion item.
        if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
            _mnuConfusionCount.setVisibility(View.VISIBLE);
            _mnuConfusionCount.setText("0");
        } else {
            videoConfusionButton.setVisible(false);
        }

        //  Setup Question Button on the menu
        _questionButton  = menu.findItem(R.id.action_video_question);

        _menu_question = _questionButton.getActionView();

        // Without cached toggles, they are fetched only while online, and sectionToggleHandler
        // then wires or hides the button; offline, the button is left as inflated.
        if(_menu_question != null) {
            TextView menu_question_text = (TextView) _menu_question.findViewById(R.id.actionbar_question_text);
            menu_question_text.setVisibility(View.GONE);
            if (ApplicationContext.CurrentSectionToggles != null) {
                if (ApplicationContext.CurrentSectionToggles.discussions) {
                    setQuestionButtonListener();
                } else {
                    _questionButton.setVisible(false);
                }
            } else {
                if (ApplicationContext.isOnline) {
                    ApplicationContext.submitRunnableTask(
                            new GetSectionToggles(
                                    _myActivity,
                                    _sectionId,
                                    sectionToggleHandler));
                }
            }
        }
        //  Show Menu Icons for Items that have them
        try {
            // Shows icons for overflow entries; MenuBuilder is a support-library class, so the
            // call is wrapped in try.
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
        } catch (Exception e) {
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up in the toolbar closes this screen instead of going to a parent.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_video_question: {
                Intent questionIntent = new Intent(this, QuestionListActivity.class);
                questionIntent.putExtra("lessonId", _lessonId);
                questionIntent.putExtra("sectionId", _sectionId);
                startActivity(questionIntent);
                return true;
            }
            case R.id.action_video_study_guide: {
                // The same item opens and closes the notebook slideout.
                if(_slideout.isClosed()) {
                    _slideout.openLayer(true);
                } else {
                    _slideout.closeLayer(true);
                }

                return true;
            }
            case R.id.action_view_slides: {
                getSlideDeckAndLaunchSlideShow(_playbackLesson);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A request code 1 result carrying bookmarkTime moves the player to that millisecond; a
        // missing extra gives 0.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Integer seekTo = data.getIntExtra("bookmarkTime",0);
                    _player.seekTo(seekTo);
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
    }
    // [END System Event Handling]

    // [Slide Deck]
    private void getSlideDeckAndLaunchSlideShow(final RushLesson lesson) {
        // Fetches the slide deck off the main thread and stores it on the lesson. It then opens
        // the slide grid, with a wait dialog shown meanwhile. Only the default error branch
        // cancels; after a 401, a SERVER_ERROR or any other exception, onPostExecute still runs
        // and opens the grid with the deck the lesson already had.
        new AsyncTask<Void,Integer,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The reply is parsed into the local database, and the saved lesson then
                    // points at the new deck.
                    final ListRequest<SlideDeckSlideWrapper> request = ApplicationContext.ApiComm().getSlideDeck(lesson.slideDeck.getId());
                    lesson.slideDeck = DatabaseLoader.parseAndLoadSlideDeck(request, lesson.slideDeck.getId());
                    lesson.save();
                } catch (Echo360Exception ex) {
                    ApplicationContext.ApiLogger.logString("Error Getting Slide Deck for Lesson [" + lesson.getId() + "]: " + ex.getServerMessage());
                    // A 401 means credentials expired. The dialog clears user data and restarts at
                    // login. It is shown on the UI thread.
                    if(ex.getResponseCode() == 401) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder confirmDialogBuilder = DialogConfirm.create(VideoViewActivity.this,
                                        getString(R.string.CredExpired));

                                confirmDialogBuilder.setPositiveButton(getString(R.string.changelog_ok_button),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                if (dialog != null) {
                                                   dialog.dismiss();
                                                }

                                                _myGlobalContext.clearUserData();
                                                Intent myIntent = new Intent(getApplicationContext(),
                                                        LoginActivity.class);
                                                TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(myIntent)
                                                        .startActivities();
                                                finish();
                                            }
                                        });
                                DialogConfirm.showDialog(confirmDialogBuilder, false);
                            }
                        });
                    } else {
                        // The library's error type chooses the log line; only the default branch
                        // also checks for going offline and cancels the task.
                        switch (ex.getErrorType()) {
                            case "SERVER_ERROR":
                                ApplicationContext.ApiLogger.logString("Echo360 Error getSlideDeck - Server Response [" + ex.getResponseCode() + "] Server Message: " + ex.getServerMessage());
                                break;
                            default:
                                ApplicationContext.ApiLogger.logString("[" + ex.getErrorType() + "] Error Message: " + ex.getMessage());
                                Connectivity.checkForOffline(_myActivity);
                                // A cancelled AsyncTask runs onCancelled instead of
                                // onPostExecute, so the slide deck screen is not opened.
                                this.cancel(true);
                        }
                    }
                } catch (Exception ex) {
                    ApplicationContext.ApiLogger.logString("Error Getting Slide Deck for Lesson [" + lesson.getId() + "]: " + ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The lesson is marked as having its slides viewed the first time the deck is
                // opened from here.
                if(!lesson.isSlideDeckViewed) {
                    lesson.isSlideDeckViewed = true;
                    lesson.save();
                }
                _waitDialog.destroyDialog();
                Analytics.sendAnalyticData("interaction", "Button_Click", "Video_Switch_To_Slide_Deck");
                Intent i = new Intent(VideoViewActivity.this, SlideDeckGridActivity.class);
                i.putExtra("lessonId", lesson.getId());
                i.putExtra("sectionId", _sectionId);
                // fromVideo tells the slide screen it was opened from video playback.
                i.putExtra("fromVideo", true);
                startActivity(i);
            }

            @Override
            protected void onCancelled() {
                _waitDialog.destroyDialog();
            }

            @Override
            protected void onPreExecute() {
                _waitDialog = new DialogWait();
                _waitDialog.createDialog(VideoViewActivity.this, getString(R.string.lesson_list_wait_dialog_body));
            }
        }.execute();
    }
    // [END Slide Deck]

    // [Question Handling]
    private void setQuestionButtonListener(){

        // Nothing to wire before the menu is built. A menu item with a custom action view does not
        // report taps through onOptionsItemSelected, so its view gets its own listener.
        if(_menu_question == null) {
            return;
        }

        _menu_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent questionIntent = new Intent(VideoViewActivity.this, QuestionListActivity.class);
                questionIntent.putExtra("lessonId", _lessonId);
                questionIntent.putExtra("sectionId", _sectionId);

                VideoViewActivity.this.startActivity(questionIntent);
            }

        });
    }
    // [END Question Handling]

    // [Video Player Events]
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Shows the loading bar while buffering, and in unknown states, and hides it otherwise. Each
     * time the player becomes ready, for instructors, the per-scene confusion counts are fetched
     * again.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                _loadingBar.setVisibility(View.VISIBLE);
                stateString += "buffering";
                break;
            case Player.STATE_ENDED:
                _loadingBar.setVisibility(View.GONE);
                stateString += "ended";
                break;
            case Player.STATE_IDLE:
                _loadingBar.setVisibility(View.GONE);
                stateString += "idle";
                break;
            case Player.STATE_READY:
                _loadingBar.setVisibility(View.GONE);
                stateString += "ready";
                if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                    ApplicationContext.submitRunnableTask(new GetVideoConfusionCounts(_myActivity, _lessonId, videoConfusionHandler));
                }
                break;
            default:
                _loadingBar.setVisibility(View.VISIBLE);
                stateString += "unknown";
                break;
        }

        ApplicationContext.ApiLogger.logString("MediaPlayer stateChanged: " + stateString);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The toast reads two cause levels down; if either level is missing, the exception falls
        // to the generic message. Nothing is shown while the screen is finishing.
        if (!isFinishing()) {
            try {
                Toast.makeText(this, "Video Playback Error: " +  error.getCause().getCause().getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(this, "Unknown Video Playback Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }
    // [END Video Player Events]

    // [Video UI Event Handlers]
    @Override
    public void onVisibilityChange(int visibility) {
        // The toolbar appears and disappears with the player controller.
        _toolbar.setVisibility(visibility);

        // View.VISIBLE means the controller just appeared.
        if(_player != null && visibility == View.VISIBLE) {
            int playheadTime = (int)(_player.getCurrentPosition() / 1000);
            // For example, 75 s gives 75 / 30 = 2, the index read from _confusionCounts.
            int sceneNum = playheadTime / 30;

            if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                if(_confusionCounts != null) {
                    _mnuConfusionCount.setText(_confusionCounts.get(sceneNum).toString());
                }
            } else {
                // Students refresh their confusion state each time the controller appears, unless
                // a fetch is already in flight.
                if(!isPullingConfusion) {
                    isPullingConfusion = true;
                    ApplicationContext.submitRunnableTask(new GetStudentVideoConfusionState(_myActivity, _lessonId, playheadTime, studentVideoConfusionHandler));
                }
            }
        }

        if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
            if (visibility == View.VISIBLE) {
                // The moves are relative, by 180 pixels and 60 pixels, so each show has to be
                // matched by a hide to bring the views back. Showing moves the notification strip
                // down and the action menu up, out of the controller's way.
                _videoViewNotification.animate().translationYBy(180);
                _studentMenu.animate().translationYBy(-60);
            } else {
                _videoViewNotification.animate().translationYBy(-180);
                _studentMenu.animate().translationYBy(60);
            }
        } else {
            _videoViewNotification.setVisibility(View.GONE);
            _studentMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Applies play or pause. A pause closes the current interval and reports it with the label
     * that opened it, and the next interval starts at the pause point labeled Play. For example,
     * Start from 10,000 ms paused at 40,000 ms sends 10 to 40 s. Returning true tells the
     * controller the action was handled.
     */
    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        _player.setPlayWhenReady(playWhenReady);
        if(!playWhenReady) {
            sendVideoView(_trackingStartTime, _player.getCurrentPosition(), _priorUserAction);
            _priorUserAction = VideoViewActionType.Play;
            _trackingStartTime = player.getCurrentPosition();
        }

        return true;
    }

    /**
     * Closes the interval at the current position and reports it, then starts a Seek interval at
     * the target. For example, watching from 20,000 ms and seeking at 50,000 ms to 120,000 ms
     * sends 20 to 50 s, and the next interval starts at 120,000 ms.
     */
    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
        sendVideoView(_trackingStartTime, _player.getCurrentPosition(), _priorUserAction);
        _priorUserAction = VideoViewActionType.Seek;
        _trackingStartTime = positionMs;
        _player.seekTo(positionMs);
        return true;
    }

    /**
     * Returning false reports that stop was not dispatched; the same holds for shuffle, previous,
     * next, rewind and fast forward below.
     */
    @Override
    public boolean dispatchStop(Player player, boolean reset) {
        return false;
    }

    @Override
    public boolean dispatchSetRepeatMode(Player player, int repeatMode) {
        _player.setRepeatMode(repeatMode);
        return true;
    }

    @Override
    public boolean dispatchSetShuffleModeEnabled(Player player, boolean shuffleModeEnabled) {
        return false;
    }

    @Override
    public boolean dispatchPrepare(Player player) {
        // Re-prepares the media source the player already has, for example after a playback error.
        player.prepare();
        return true;
    }

    @Override
    public boolean dispatchPrevious(Player player) {
        return false;
    }

    @Override
    public boolean dispatchNext(Player player) {
        return false;
    }

    @Override
    public boolean dispatchRewind(Player player) {
        return false;
    }

    @Override
    public boolean dispatchFastForward(Player player) {
        return false;
    }

    @Override
    public boolean dispatchSetPlaybackParameters(Player player, PlaybackParameters playbackParameters) {
        // Speed changes made from the controller go straight to the player; the settings sheet's
        // speed title is not updated.
        player.setPlaybackParameters(playbackParameters);
        return true;
    }

    /**
     * Rewind and fast forward are reported as unavailable to the controller.
     */
    @Override
    public boolean isRewindEnabled() {
        return false;
    }

    @Override
    public boolean isFastForwardEnabled() {
        return false;
    }
    // [END Video UI Event Handlers]

    private void requestNotificationPermission() {
        // Requests notification permission. When the system advises showing a reason first, a
        // snackbar that stays until acted on explains it, and its OK action makes the request;
        // otherwise the request is made directly.
        String[] permissions = new String[] {
                Manifest.permission.POST_NOTIFICATIONS
        };

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.POST_NOTIFICATIONS)) {
            Snackbar.make(findViewById(R.id.videoViewRoot),
                            getString(R.string.permission_notification_rationale),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.generic_dialog_ok), view -> {
                        ActivityCompat.requestPermissions(this, permissions,
                                REQUEST_NOTIFICATIONS);
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_NOTIFICATIONS);
        }
    }
    private void maybeRequestNotificationPermission() {
        // Asked only on systems where notification permission is granted at run time, and only
        // when it is not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The notification reply is only logged; replies for other request codes go to super.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            ApplicationContext.ApiLogger.logString("Received response for notification permissions request.");
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // [List]
    static class VideoNotebookItemViewHolder {
        /**
         * Holds the row's views so recycled rows skip findViewById; mPosition records which list
         * entry the row shows.
         */
        ImageView displayImage;
        TextView displayText;
        TextView description;
        int mPosition;
    }

    /**
     * Rows for the notebook list, backed by the same list object as _studyList, so positions match
     * the click handlers.
     */
    private class VideoNotebookListAdapter extends ArrayAdapter<RushBookmark> {
        private SimpleDateFormat formatter;
        final List<RushBookmark> studyList;

        public VideoNotebookListAdapter(Context context, int resourceId, List<RushBookmark> list){
            super(context, resourceId, list);
            // The date pattern includes milliseconds and is fixed to GMT, so times do not shift
            // with the device's zone.
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            studyList = list;
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Reuses the recycled row and its holder when given one. Video and multiple entries show
         * their thumbnail and their time, while entries without a type show the no-content text.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RushBookmark notes = studyList.get(position);

            VideoNotebookItemViewHolder holder;
            String url = "";
            RequestOptions options;

            if (convertView == null){
                //used to populate the listview
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_notebook_row, parent, false);
                holder = new VideoNotebookItemViewHolder();
                holder.description = (TextView) convertView.findViewById(R.id.list_notebook_description);
                holder.displayText = (TextView) convertView.findViewById(R.id.list_notebook_text);
                holder.displayImage = (ImageView) convertView.findViewById(R.id.list_notebook_preview);
                convertView.setTag(holder);
            } else {
                holder = (VideoNotebookItemViewHolder) convertView.getTag();
            }

            holder.mPosition = position;

            holder.displayText.setText(notes.displayText);

            if (notes.type != null) {
                if(notes.type.equals("video") || notes.type.equals("multiple")) {
                    url = notes.videoBookmark.thumbnailUrl;
                    holder.description.setText(TextFormat.mediaDisplayTime(notes.videoBookmark.timestamp));
                }
            } else {
                holder.description.setText(R.string.activity_vieoview_display_nocontent);
            }

            options = new RequestOptions().error(R.drawable.no_preview);

            // Thumbnails load through their resolved URL and fall back to the no-preview image on
            // error; rows without a URL show that image directly.
            if (!url.isEmpty()) {
                Glide.with(_myActivity).load(_myUrlManager.findCloudFrontUrl(url)).apply(options).into(holder.displayImage);
            } else {
                Glide.with(_myActivity).load(R.drawable.no_preview).into(holder.displayImage);
            }

            return convertView;
        }
    }
    // [END List]
}
