/*
 * Shows one lesson's slide deck as a grid of thumbnails and keeps it current. On each resume the
 * lesson is read from the local database; on the first visit the activity records a media view and
 * asks the CloudFrontManager for image URLs. After that, the role picks the next task: students
 * load user data, instructors fetch slide visibility. Each load path ends in
 * slideGridChangedHandler, which rebuilds the adapter, restores the scroll position and stops the
 * refresh spinner. A PubNub subscription refetches visibility when slides are hidden or unhidden,
 * and the options menu adapts to the lesson, the role and the section toggles.
 */
package com.pelrifen.echoupload;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.uk.rushorm.core.RushSearch;

import com.pelrifen.alplib.PrivateSDK.UserRole;
import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.alplib.models.postdata.MediaView;
import com.pelrifen.echoupload.adapters.SlideDeckGridAdapter;
import com.pelrifen.echoupload.database.UserdataLoader;
import com.pelrifen.echoupload.model.PubNubClassModel;
import com.pelrifen.echoupload.model.db.RushImage;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.alp.GetSectionToggles;
import com.pelrifen.echoupload.networking.alp.GetSlideDeckVisibility;
import com.pelrifen.echoupload.networking.alp.SetMediaView;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;
import com.google.gson.Gson;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.crypto.CryptoModule;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.v2.PNConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The Handler fields below are the callbacks that background tasks report to. They are created on
 * the main thread with the activity, so their callbacks run on that thread and may touch views.
 */
public class SlideDeckGridActivity extends AppCompatActivity {
    private static final String TAG = SlideDeckGridActivity.class.getSimpleName();

    private ApplicationContext _myGlobalContext;
    private CloudFrontManager _myUrlManager;
    private RecyclerView _recyclerView;
    private SwipeRefreshLayout _swypeRefreshLayout;
    private SlideDeckGridAdapter _rcAdapter;
    private TextView _mnuQuestionCount;
    private View menu_question;
    /**
     * Self-reference set in onCreate so the anonymous Handler callbacks can pass the activity as a
     * context to background tasks.
     */
    private SlideDeckGridActivity _gridActivity;
    private String _lessonId, _sectionId;
    private RushLesson _playbackLesson;
    private boolean _fromVideo = false;
    private DialogWait _waitDialog;
    /**
     * Makes destroyDialog run only once for each dialog shown by showWaitDialog.
     */
    private boolean _waitDialogVisible = false;
    private MenuItem _menuViewVideo;
    private MenuItem questionButton;
    /**
     * A new client is built on every onResume when a PubNub key is present, and onPause
     * unsubscribes it from all channels.
     */
    private PubNub _pubnub;

    /**
     * Captured by refreshGridData and applied by slideGridChangedHandler. It stays 0 until the
     * first pull-to-refresh, so the first load shows the top of the grid.
     */
    private int _lastFirstVisiblePosition;

    /**
     * Receives the student's user data load during a pull-to-refresh and chains a slide visibility
     * fetch, which in turn ends in slideGridChangedHandler.
     */
    private final Handler getRefreshBookmarkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // message.obj must be a Boolean here; any other type makes the cast throw, and null
            // makes the unboxing throw.
            boolean result = (Boolean)message.obj;
            GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(_gridActivity, _lessonId, slideGridChangedHandler,true);
            ApplicationContext.submitRunnableTask(getSlideVisibility);
            return true;
        }
    });

    /**
     * Final step of every load path: the initial load, pull-to-refresh and PubNub hide or unhide
     * events.
     */
    private final Handler slideGridChangedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Reloads the lesson from the local database instead of reusing the field's instance,
            // so the adapter is built from the stored record as it stands now.
            _playbackLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);
            // Slides are ordered by RushSlide's own compareTo. Sorting again here keeps the grid
            // order right for the freshly loaded list.
            Collections.sort(_playbackLesson.slideDeck.slides);
            // A new adapter replaces the old one on each update instead of the old one being told
            // about changes.
            _rcAdapter = new SlideDeckGridAdapter(SlideDeckGridActivity.this ,_myUrlManager, _gridActivity, _playbackLesson, _sectionId, _lessonId);
            _recyclerView.setAdapter(_rcAdapter);
            // The cast holds because updateLayoutManager only installs GridLayoutManager, which
            // extends LinearLayoutManager. onResume calls updateLayoutManager before any task that
            // leads here is started.
            LinearLayoutManager lm = (LinearLayoutManager) _recyclerView.getLayoutManager();
            lm.scrollToPosition(_lastFirstVisiblePosition);
            _swypeRefreshLayout.setRefreshing(false);
            // _waitDialog is set only by showWaitDialog, so this is skipped when no wait dialog
            // was ever shown.
            if(_waitDialog != null) {
      	        if(_waitDialogVisible) {
                    _waitDialog.destroyDialog();
                    _waitDialogVisible = false;
                }
            }
            return true;
        }
    });

    /**
     * Initial-load counterpart of getRefreshBookmarkHandler: after a student's user data is
     * loaded, it fetches slide visibility.
     */
    private final Handler getBookmarkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            boolean result = (Boolean)message.obj;
            GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(_gridActivity, _lessonId, slideGridChangedHandler,true);
            ApplicationContext.submitRunnableTask(getSlideVisibility);
            return true;
        }
    });

    /**
     * Called once the CloudFrontManager has obtained the signed image URLs requested in onResume.
     * For any role other than Student or Instructor, neither task runs and slideGridChangedHandler
     * is not reached.
     */
    private final Handler CloudFrontManagerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(ApplicationContext.AlpUserRole.equals(UserRole.Student)) {
                UserdataLoader loadUserdata = new UserdataLoader(_playbackLesson,  getBookmarkHandler);
                ApplicationContext.submitRunnableTask(loadUserdata);
            } else if(ApplicationContext.AlpUserRole.equals(UserRole.Instructor)) {
                GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(_gridActivity, _lessonId, slideGridChangedHandler,true);
                ApplicationContext.submitRunnableTask(getSlideVisibility);
            }
            return true;
        }
    });

    /**
     * Receives the result of the SetMediaView task sent on the first visit and returns true
     * without reading the message.
     */
    private final Handler attendanceViewResult = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return true;
        }
    });

    /**
     * Result of the GetSectionToggles request made in onPrepareOptionsMenu. Storing the toggles in
     * ApplicationContext lets later menu preparations skip the network call.
     */
    private final Handler sectionToggleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            SectionToggles gotToggles = (SectionToggles) message.obj;
            if(gotToggles != null) {
                // discussions decides whether the question action is wired up or hidden.
                ApplicationContext.CurrentSectionToggles = gotToggles;
                if(ApplicationContext.CurrentSectionToggles.discussions) {
                    setQuestionButtonListener();
                }else{
                    // questionButton is assigned in onPrepareOptionsMenu before the only
                    // GetSectionToggles request is submitted, so it is set by the time this runs.
                    questionButton.setVisible(false);
                }
            }else{
                // A null result, such as a failed fetch, hides the question action just as a
                // disabled discussions toggle does.
                questionButton.setVisible(false);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_deck_grid);
        // The application object must be an ApplicationContext, or this cast fails at startup.
        _myGlobalContext = ((ApplicationContext) getApplicationContext());

        _gridActivity = this;

        setTitle("");
        Toolbar myToolbar = findViewById(R.id.activitySlideDeckGridToolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        _swypeRefreshLayout = findViewById(R.id.activitySlideDeckGridRefresh);
        _swypeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshGridData();
                    }
                }
        );

        Intent callingIntent = getIntent();
        // lessonId keys every local database lookup and every task below. sectionId names the
        // PubNub channels and is passed on to the question and study guide screens.
        _lessonId = callingIntent.getStringExtra("lessonId");
        _sectionId = callingIntent.getStringExtra("sectionId");
        // fromVideo changes what the view-video menu action does in onOptionsItemSelected.
        _fromVideo = callingIntent.getBooleanExtra("fromVideo", false);
        // The manager reports back through CloudFrontManagerHandler once the URLs requested in
        // onResume are ready.
        _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);

        ApplicationContext.ApiLogger.logString("Preparing to view lesson SlideDeck: " + _lessonId);
        Analytics.sendAnalyticData("user_slide_deck_view", "institution_id",ApplicationContext.AlpInstitutionId);
        // get our recycler view; the layout manager is set in updateLayoutManager()
        _recyclerView = findViewById(R.id.activitySlideDeckGridRV);
        _recyclerView.setHasFixedSize(true);
        // With no item animator, swapping in a new adapter redraws the items without change
        // animations.
        _recyclerView.setItemAnimator(null);

        // The decoration pads every side of each item, so adjacent items are separated by twice
        // the offset.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
        _recyclerView.addItemDecoration(itemDecoration);

    }

    /**
     * Pull-to-refresh entry point. It makes the same role choice as CloudFrontManagerHandler, but
     * students go through getRefreshBookmarkHandler, and it reuses the lesson already held in
     * _playbackLesson.
     */
    public void refreshGridData() {
        _swypeRefreshLayout.setRefreshing(true);
        LinearLayoutManager lm = (LinearLayoutManager) _recyclerView.getLayoutManager();
        // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
        // item is fully visible, and that value is what slideGridChangedHandler later scrolls to.
        _lastFirstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
        if(ApplicationContext.AlpUserRole.equals(UserRole.Student)) {
            UserdataLoader loadUserdata = new UserdataLoader(_playbackLesson,  getRefreshBookmarkHandler);
            ApplicationContext.submitRunnableTask(loadUserdata);
        } else if(ApplicationContext.AlpUserRole.equals(UserRole.Instructor)) {
            GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(_gridActivity, _lessonId, slideGridChangedHandler,true);
            ApplicationContext.submitRunnableTask(getSlideVisibility);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // User data is saved each time the screen leaves the foreground.
        ApplicationContext.saveUserData();

        if(_pubnub != null) {
            // Unsubscribing here matters because onResume creates and subscribes a fresh client
            // each time; otherwise earlier subscriptions would keep delivering events.
            _pubnub.unsubscribeAll();
        }
    }

    /**
     * Android calls this only when the activity handles configuration changes itself. Otherwise
     * the activity is recreated and onResume calls updateLayoutManager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    /**
     * Picks the column count from screen size and orientation: xlarge portrait 3, xlarge landscape
     * 4, other portrait 2, other landscape 3, and 2 when the orientation is undefined. For
     * example, a phone turned to landscape gets 3 columns.
     */
    public void updateLayoutManager() {
        Configuration config = getResources().getConfiguration();
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bits, because that
        // field also carries other layout flags.
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
           _recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            _recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else {
            _recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        }
    }

    /**
     * The dialog stays up until slideGridChangedHandler next runs and destroys it.
     */
    public void showWaitDialog() {
     	_waitDialog = new DialogWait();
      	_waitDialog.createDialog(this, getString(R.string.activity_activity_slide_deck_grid_alert_updated_message));
      	_waitDialogVisible= true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(_myUrlManager.isInitialized()) {
            Date now = new Date();
            // Data counts as expired once the current time reaches DataExpires, equal times
            // included.
            if (now.after(_myUrlManager.DataExpires) || now.equals(_myUrlManager.DataExpires)) {
                AlertDialog.Builder dialogExpired = DialogConfirm.create(this, getString(R.string.activity_data_expired_message));

                dialogExpired.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogExpired, int whichButton) {
                        if (dialogExpired != null) {
                            dialogExpired.dismiss();
                        }
                        Analytics.sendAnalyticData("data_expired", "slide_deck", ApplicationContext.AlpInstitutionUserId);
                        Intent authIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                        // The splash screen is started together with its declared parent stack,
                        // and this activity finishes behind it.
                        TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(authIntent).startActivities();
                        finish();
                    }
                });

                // Showing the dialog does not stop onResume, so the grid below still loads until
                // OK is tapped.
                DialogConfirm.showDialog(dialogExpired,false);
            }
        }

        // The lesson is reread on every resume, so changes saved while the user was on another
        // screen show up.
        _playbackLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);
        // A missing lesson, slide deck or slide list closes the screen with a toast instead of
        // showing an empty grid.
        if(_playbackLesson == null || _playbackLesson.slideDeck == null || _playbackLesson.slideDeck.slides == null) {
            Toast.makeText(getApplicationContext(), R.string.activity_slide_deck_error_opening, Toast.LENGTH_SHORT).show();
            Analytics.sendAnalyticData("Error", "SlideDeckGrid", "Error opening slide deck");
            finish();
        } else {

            // The spinner stays on until slideGridChangedHandler turns it off.
            _swypeRefreshLayout.setRefreshing(true);

            Collections.sort(_playbackLesson.slideDeck.slides);

            setTitle(_playbackLesson.name);
            // The layout manager must exist before slideGridChangedHandler or refreshGridData
            // casts it, and onCreate does not install one.
            updateLayoutManager();

            // If the URL manager was already initialized on an earlier resume, the URLs are not
            // requested again and the role-based load starts at once. Otherwise this is the first
            // visit: a media view is recorded and the URLs are requested, and the role-based load
            // follows in CloudFrontManagerHandler.
            if(_myUrlManager.isInitialized()) {
                if(ApplicationContext.AlpUserRole.equals(UserRole.Student)) {
                    UserdataLoader loadUserdata = new UserdataLoader(_playbackLesson,  getBookmarkHandler);
                    ApplicationContext.submitRunnableTask(loadUserdata);
                } else if(ApplicationContext.AlpUserRole.equals(UserRole.Instructor)) {
                    GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(_gridActivity, _lessonId, slideGridChangedHandler,true);
                    ApplicationContext.submitRunnableTask(getSlideVisibility);
                }
            } else {
                MediaView attView = new MediaView((ApplicationContext.AlpInstitutionUserId), _sectionId, ApplicationContext.AlpUserRole.toString());
                SetMediaView sendAttendance = new SetMediaView(this, ApplicationContext.AlpInstitutionId, _lessonId, attView, attendanceViewResult);
                ApplicationContext.submitRunnableTask(sendAttendance);
                // At most one URL is collected per slide, and slides with no images are skipped,
                // so the array can be shorter than the slide list.
                ArrayList<String> slideImageUrls = new ArrayList<>();
                for (RushSlide thisSlide : _playbackLesson.slideDeck.slides) {
                    String url = "";
                    // Only slides with three or more images go through the width search; slides
                    // with one or two images use their first image.
                    if (thisSlide.availableImages.size() > 2) {
                        if (thisSlide.availableImages.size() == 1) { // if we only have one image, use it...
                            url = thisSlide.availableImages.get(0).url;
                        } else {
                            // pick the widest image narrower than 600 px
                            int largestWidth = 0;
                            for (RushImage thisImage : thisSlide.availableImages) {
                                // For example, widths 320, 480 and 800 give 480. If every image is
                                // 600 px or wider, url keeps its initial value and that value is
                                // added.
                                if (thisImage.width > largestWidth && thisImage.width < 600) {
                                    largestWidth = thisImage.width;
                                    url = thisImage.url;
                                }
                            }
                        }
                        slideImageUrls.add(url);
                    } else {
                        if (thisSlide.availableImages.size() > 0) {
                            slideImageUrls.add(thisSlide.availableImages.get(0).url);
                        }
                    }
                }
                String [] s3Urls = new String[slideImageUrls.size()];
                s3Urls = slideImageUrls.toArray(s3Urls);
                // The request completes asynchronously and its result arrives in
                // CloudFrontManagerHandler.
                _myUrlManager.getCloudFrontUrls(s3Urls);
            }
        }

        // Without a per-user PubNub key, live slide updates are not set up, and the grid changes
        // only on resume or pull-to-refresh.
        if (ApplicationContext.AlpInstitutionUserPubNubKey != null) {
            try {
                // The signed-in user's id becomes the PubNub user id, and the institution's
                // subscribe key goes with it.
                PNConfiguration.Builder pnBuilder = PNConfiguration.builder(new UserId(ApplicationContext.AlpInstitutionUserId),ApplicationContext.AlpInstitutionPubNubSubscriber);
                pnBuilder.publishKey(ApplicationContext.AlpInstitutionPubNubPublisher);
                pnBuilder.authKey(ApplicationContext.AlpInstitutionUserPubNubKey);
                pnBuilder.secure(true);
                // The legacy crypto module decrypts payloads with the institution cipher key; the
                // false argument turns off random initialization vectors.
                pnBuilder.cryptoModule(CryptoModule.createLegacyCryptoModule(ApplicationContext.AlpInstitutionPubNubCipher, false));

                _pubnub = PubNub.create(pnBuilder.build());
                
                _pubnub.addListener(new pubnubCallback());
                
                ArrayList<String> channelList = new ArrayList<>();

                // Instructors also listen on a separate instructor channel for the section, while
                // every role listens on the shared section channel.
                if (ApplicationContext.AlpUserRole.equals(UserRole.Instructor)) {
                    String inschannel = "sectionInstructor-" + _sectionId;
                    channelList.add(inschannel);
                }

                String channel = "section-" + _sectionId;
                channelList.add(channel);
    
                _pubnub.subscribe()
                        .channels(channelList)
                        .execute();
            } catch (PubNubException pne) {
                ApplicationContext.ApiLogger.logString("Error initializing pubnub "+ pne.getMessage());
            }
        }

    }

    /**
     * Of all the callbacks, only status and message do anything; status is logged and message is
     * forwarded to handlePubnubEvent.
     */
    private class pubnubCallback extends SubscribeCallback {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            ApplicationContext.ApiLogger.logString("Status on channel "+status.toString());
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // getAsString works only when the payload is a JSON string, whose text
            // handlePubnubEvent then parses as JSON again. This call sits outside that method's
            // try block.
            String pubnubMessage = message.getMessage().getAsString();
            handlePubnubEvent(pubnubMessage);
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {

        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

        }

        @Override
        public void uuid(PubNub pubnub, PNUUIDMetadataResult pnUuidMetadataResult) {

        }

        @Override
        public void channel(PubNub pubnub, PNChannelMetadataResult pnChannelMetadataResult) {

        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {

        }

        @Override
        public void file(PubNub pubnub, PNFileEventResult pnFileEventResult) {

        }

    }

    /**
     * Turns a PubNub message into a visibility refresh. Malformed JSON, a null message or a
     * missing eventType all throw inside the try and are only logged.
     */
    private void handlePubnubEvent(String pubnubMessage) {
        try{
            Gson gson = new Gson();
            PubNubClassModel pubNubEvent = gson.fromJson(pubnubMessage,PubNubClassModel.class);

            // Only slide hide and unhide events matter. This call passes false as the last
            // argument, while the other GetSlideDeckVisibility call sites pass true.
            if (pubNubEvent.eventType.equals("slideHidden")|| pubNubEvent.eventType.equals("slideUnhidden") ) {
                GetSlideDeckVisibility getSlideVisibility = new GetSlideDeckVisibility(this, _lessonId, slideGridChangedHandler,false);
                ApplicationContext.submitRunnableTask(getSlideVisibility);
            }
        } catch(Exception ex) {
            ApplicationContext.ApiLogger.logString("successCallback: Error Parsing Json - " +  ex.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing and inflating again on every preparation recomputes each item's visibility from
        // the current lesson, role and toggles.
        menu.clear();
        getMenuInflater().inflate(R.menu.slide_deck, menu);

        _menuViewVideo = menu.findItem(R.id.action_view_video); //switch to video view

        // The video action is shown only when the lesson has media files and its video is
        // published. mediaFiles must not be null when a lesson is loaded.
        if(_playbackLesson != null && !_playbackLesson.mediaFiles.isEmpty()) {
            if(_playbackLesson.isVideoPublished) {
                _menuViewVideo.setVisible(true);
            } else {
                _menuViewVideo.setVisible(false);
            }
        } else {
            _menuViewVideo.setVisible(false);
        }

        MenuItem mnuStudyGuide = menu.findItem(R.id.action_slide_deck_study_guide);
        // The study guide is offered only to students.
        if (!ApplicationContext.AlpUserRole.equals(UserRole.Student)) {
            mnuStudyGuide.setVisible(false);
        } else {
            mnuStudyGuide.setVisible(true);
        }

        questionButton = menu.findItem(R.id.action_slide_deck_question);
        menu_question = questionButton.getActionView();

        // Without an action view there is no counter text to hide and nowhere to attach the click
        // listener.
        if (menu_question != null) {
            _mnuQuestionCount = menu_question.findViewById(R.id.actionbar_question_text);
            _mnuQuestionCount.setVisibility(View.GONE);
        }

        // Toggles already cached are used at once. Otherwise they are fetched only while online,
        // and offline the question action keeps its inflated visibility.
        if (ApplicationContext.CurrentSectionToggles != null) {
            if(ApplicationContext.CurrentSectionToggles.discussions) {
                setQuestionButtonListener();
            } else {
                questionButton.setVisible(false);
            }
        } else {
            if(ApplicationContext.isOnline) {
                GetSectionToggles retrieveSectionToggles = new GetSectionToggles(this, _sectionId, sectionToggleHandler);
                ApplicationContext.submitRunnableTask(retrieveSectionToggles);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A custom action view takes its own clicks, which do not reach onOptionsItemSelected, so this
     * listener opens the question list the same way the menu case does.
     */
    private void setQuestionButtonListener() {
        if (menu_question == null) return;
        menu_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent questionIntent = new Intent(SlideDeckGridActivity.this, QuestionListActivity.class);
                questionIntent.putExtra("lessonId", _lessonId);
                questionIntent.putExtra("sectionId", _sectionId);

                SlideDeckGridActivity.this.startActivity(questionIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_slide_deck_question:
                Intent questionIntent = new Intent(SlideDeckGridActivity.this, QuestionListActivity.class);
                questionIntent.putExtra("lessonId", _lessonId);
                questionIntent.putExtra("sectionId", _sectionId);
                startActivity(questionIntent);
                return true;

            case R.id.action_slide_deck_study_guide:
                Intent guideIntent = new Intent(SlideDeckGridActivity.this, StudyGuideActivity.class);
                guideIntent.putExtra("sectionId", _sectionId);
                guideIntent.putExtra("lessonId", _lessonId);
                guideIntent.putExtra("caller", TAG);
                // Request code 1 is matched in onActivityResult to open the chosen slide.
                startActivityForResult(guideIntent, 1);
                return true;

            // Coming from the video screen, finishing returns there. Otherwise the video is marked
            // viewed, opened, and this screen finishes, so the two screens do not stack.
            case R.id.action_view_video:
                if(!_fromVideo) {
                    if(!_playbackLesson.isVideoViewed) {
                        _playbackLesson.isVideoViewed = true;
                        _playbackLesson.save();
                    }
                    Analytics.sendAnalyticData("interaction", "Button_Click", "Slide_Deck_Switch_To_Video");
                    Intent videoIntent = new Intent(SlideDeckGridActivity.this, VideoViewActivity.class);
                    videoIntent.putExtra("lessonId", _lessonId);
                    videoIntent.putExtra("sectionId", _sectionId);
                    startActivity(videoIntent);
                    finish();
                } else {
                    finish();
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The study guide returns the slide to open. A missing slideIndex defaults to 0, the first
     * slide.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                Integer slideIndex = data.getIntExtra("slideIndex", 0);
                Intent playSlidesIntent = new Intent(SlideDeckGridActivity.this, SlideViewActivity.class);
                // SlideViewActivity reads its extras under capitalized keys, unlike the lowercase
                // keys passed to the other screens.
                playSlidesIntent.putExtra("LessonID", _lessonId);
                playSlidesIntent.putExtra("SectionID", _sectionId);
                playSlidesIntent.putExtra("SlideIndex", slideIndex);
                startActivity(playSlidesIntent);
            }
        }
    }

    /**
     * Gives every grid item the same margin on all four sides.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // Converts the dimension resource to whole pixels for the current screen density.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // For example, an offset of 8 px gives 8 px at the grid's outer edges and 16 px
            // between neighbouring items.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
