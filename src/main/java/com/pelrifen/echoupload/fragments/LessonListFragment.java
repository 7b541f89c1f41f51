/*
 * Lists one section's lessons, filtered to scheduled or unscheduled ones, and opens a chosen
 * lesson as a streamed video, an offline video or a slide grid. loadLessonList reads the section
 * from the Rush database and filters it; when online it first asks a CloudFrontManager for cover
 * URLs, and setLessonAdapter then sorts and binds rows through LessonListAdapter. Network results
 * arrive as Messages on the Handler fields, which reload the list, store section toggles or drive
 * a download. A download chosen from a row's bottom sheet locks rotation, shows a progress dialog,
 * resolves its URLs, then runs as an EncryptedDownload that reports to three handlers.
 */
package com.pelrifen.echoupload.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.uk.rushorm.core.RushSearch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cocosw.bottomsheet.BottomSheet;
import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.SlideDeckSlideWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.LoginActivity;
import com.pelrifen.echoupload.OfflineVideoViewActivity;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.SlideDeckGridActivity;
import com.pelrifen.echoupload.VideoViewActivity;
import com.pelrifen.echoupload.database.DatabaseLoader;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushMedia;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.Connectivity;
import com.pelrifen.echoupload.networking.EncryptedDownload;
import com.pelrifen.echoupload.networking.alp.GetLessonsForSections;
import com.pelrifen.echoupload.networking.alp.GetSectionToggles;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * _lessonList is the one list that LessonListAdapter is built on and that the item click listener
 * reads, so a ListView position indexes the same lesson its row shows; sorting and clearing act on
 * that shared list in place.
 */
public class LessonListFragment extends Fragment {
    /**
     * Argument key for the id of the section whose lessons are shown; loadLessonList looks the
     * section up by this id on every reload.
     */
    private final static String ARG_SECTION_ID = "section_id";
    /**
     * Argument key for the display filter. loadLessonList matches only "scheduled" and
     * "unscheduled"; any other value leaves _lessonList empty in both online and offline modes.
     */
    private final static String ARG_DISPLAY_TYPE = "display_type";

    private ListView _lessonSelectList;
    /**
     * Reloaded from the database by each loadLessonList call and null when no section has
     * _sectionId. The swipe refresh sends this object as the only section to fetch.
     */
    private RushSection _sectionOwner;
    private String _sectionId;
    private String _displayType;
    /**
     * Cleared and refilled in place by loadLessonList and sorted in place by setLessonAdapter, so
     * the adapter and the click listener see the same order.
     */
    private List<RushLesson> _lessonList = new ArrayList<>();
    private DialogWait _waitDialog;
    private ProgressDialog _progressDialog;
    private Context _myContext;
    /**
     * Chooses the comparator in setLessonAdapter; starts at newest first and is flipped by
     * changeSort.
     */
    private boolean isNewestToOldest = true;
    private boolean isRefreshing;

    /**
     * Resolves cover image URLs for the list. Once it reports isInitialized, later reloads skip
     * the request and bind at once, and getView maps each cover through findCloudFrontUrl.
     */
    private CloudFrontManager _myUrlManager;
    /**
     * Replaced for each download the user starts; when it has resolved the media and caption URLs,
     * CloudFrontDownloadHandler copies them into _activeDownload.
     */
    private CloudFrontManager _downloadUrlManager;
    /**
     * Set when a download is chosen, filled with resolved URLs and submitted by
     * CloudFrontDownloadHandler, cleared by downloadCompleteHandler, and cancelled from the
     * progress dialog's cancel button.
     */
    private EncryptedDownload _activeDownload;

    private LinearLayout _overlayLayout;
    /**
     * Looked up and wired only when the app is online at view creation; the uses elsewhere sit
     * behind an online check or a null check.
     */
    private SwipeRefreshLayout _swypeRefreshLayout;

    private ApplicationContext _myGlobalContext;

    /**
     * Puts the section id and display type into the fragment's arguments, which Android keeps when
     * it recreates the fragment; onCreateView reads both back, so the fragment has to be built
     * here and not with the bare constructor.
     */
    public static LessonListFragment newInstance(String sectionId, String type) {
        LessonListFragment fragment = new LessonListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_ID, sectionId);
        args.putString(ARG_DISPLAY_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the attached context so setLessonAdapter can build an adapter even when getContext is
     * not yet available.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _myContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_lesson_list, container, false);

        // Create the global context
        _myGlobalContext = (ApplicationContext) getActivity().getApplicationContext();

        // getArguments() must be non-null here, which holds when the fragment came from
        // newInstance.
        _sectionId = getArguments().getString(ARG_SECTION_ID);
        _displayType = getArguments().getString(ARG_DISPLAY_TYPE);

        // A fresh URL manager per view; its results arrive on CloudFrontManagerHandler, which
        // binds the adapter once cover URLs are known.
        _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);

        // Get the section toggles
        if (ApplicationContext.isOnline)
            ApplicationContext.submitRunnableTask(new GetSectionToggles(getActivity(), _sectionId, sectionToggleHandler));

        // The overlay is shown by setLessonAdapter when the filtered list is empty.
        _overlayLayout = (LinearLayout) view.findViewById(R.id.selectLessonNotificationLayout);
        _lessonSelectList = (ListView) view.findViewById(R.id.selectLessonList);
        // Picks how to open a tapped lesson. Online, a lesson with only slides or only media files
        // opens that kind if published; otherwise the published flags decide alone. Offline, only
        // a published video with downloaded files can be played.
        _lessonSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes _lessonList directly because the adapter was built on that
                // same list.
                final RushLesson lesson = _lessonList.get(position);

                // If Online then we stream the media
                if (ApplicationContext.isOnline) {
                    // Slides exist but no media files: only the slide deck can be opened, and only
                    // when it is published.
                    if ((lesson.mediaFiles.size() == 0) && (lesson.slideDeck != null)) {
                        if (lesson.isSlideDeckPublished) {
                            setLessonSlideViewed(lesson);
                            getSlideDeckAndLaunchSlideShow(lesson);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.activity_lesson_list_no_media_message), Toast.LENGTH_SHORT).show();
                        }
                    } else if ((lesson.mediaFiles.size() > 0) && (lesson.slideDeck == null)) {
                        if (lesson.isVideoPublished) {
                            // Start the VIDEO view activity
                            setLessonVideoViewed(lesson);
                            Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);
                            videoViewIntent.putExtra("lessonId", lesson.getId());
                            videoViewIntent.putExtra("sectionId", _sectionId);
                            startActivity(videoViewIntent);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.activity_lesson_list_no_media_message), Toast.LENGTH_SHORT).show();
                        }
                    } else if ((lesson.isSlideDeckPublished) && (!lesson.isVideoPublished)) {
                        setLessonSlideViewed(lesson);
                        getSlideDeckAndLaunchSlideShow(lesson);
                    } else if ((!lesson.isSlideDeckPublished) && (lesson.isVideoPublished)) {
                        // Start the VIDEO view activity
                        setLessonVideoViewed(lesson);
                        Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);
                        videoViewIntent.putExtra("lessonId", lesson.getId());
                        videoViewIntent.putExtra("sectionId", _sectionId);
                        startActivity(videoViewIntent);
                    } else if ((lesson.isSlideDeckPublished) && (lesson.isVideoPublished)) {
                        // Both kinds are published, so the user picks: the positive button opens
                        // slides, the negative button opens the video. Each path marks its kind
                        // viewed before launching.
                        AlertDialog.Builder alertBuilder = DialogConfirm.create(getActivity(), getString(R.string.activity_lesson_list_alert_option_message));
                        alertBuilder.setPositiveButton(getString(R.string.activity_lesson_list_alert_option_slide), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (dialogInterface != null)
                                    dialogInterface.dismiss();
                                setLessonSlideViewed(lesson);
                                getSlideDeckAndLaunchSlideShow(lesson);
                            }
                        });
                        alertBuilder.setNegativeButton(getString(R.string.activity_lesson_list_alert_option_video), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (dialogInterface != null)
                                    dialogInterface.dismiss();

                                // Start the VIDEO view activity
                                setLessonVideoViewed(lesson);
                                Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);
                                videoViewIntent.putExtra("lessonId", lesson.getId());
                                videoViewIntent.putExtra("sectionId", _sectionId);
                                startActivity(videoViewIntent);
                            }
                        });
                        DialogConfirm.showDialog(alertBuilder, false);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.activity_lesson_list_no_media_message), Toast.LENGTH_SHORT).show();
                    }
                } else { // Else we are offline, so we need to play the local video
                    // Offline only videos are playable; slides need the network, so a published
                    // deck alone still ends in the no-media toast.
                    if (lesson.isVideoPublished) {
                        setLessonVideoViewed(lesson);
                        // Downloaded files for the lesson, looked up by lesson id; a null or empty
                        // result means nothing was downloaded.
                        List<File> mediaFile = EncryptedDownload.getLessonMedia(getActivity(), lesson.getId());
                        if ((mediaFile != null) && (mediaFile.size() > 0)) {
                            Intent videoViewIntent = new Intent(getActivity(), OfflineVideoViewActivity.class);
                            videoViewIntent.putExtra("lessonId", lesson.getId());
                            videoViewIntent.putExtra("sectionId", _sectionId);
                            startActivity(videoViewIntent);
                        } else {
                            String noVideoMessage = getString(R.string.activity_lesson_list_no_media_message);
                            Toast.makeText(getActivity(), noVideoMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String noVideoMessage = getString(R.string.activity_lesson_list_no_media_message);
                        Toast.makeText(getActivity(), noVideoMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Pull to refresh exists only when online at creation. It fetches the current section's
        // lessons in the background and hands the result to AlpLessonHandler, which reloads the
        // list from the database.
        if (ApplicationContext.isOnline) {
            _swypeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.selectLessonRefresh);
            _swypeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<RushSection> sections = new ArrayList<>();
                    sections.add(_sectionOwner);
                    ApplicationContext.submitRunnableTask(new GetLessonsForSections(getActivity(), AlpLessonHandler, sections));
                }
            });
        }

        // Load the Lesson List
        loadLessonList();

        return view;
    }

    /**
     * Public so the host can show or hide the empty-list notice; setLessonAdapter only ever turns
     * it on.
     */
    public void setOverlay(boolean showOverlay) {
        if (showOverlay) {
            _overlayLayout.setVisibility(View.VISIBLE);
        } else {
            _overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes to the database only on the first change, so reopening a lesson already marked viewed
     * costs no save.
     */
    private void setLessonSlideViewed(RushLesson myLesson) {
        if (!myLesson.isSlideDeckViewed) {
            myLesson.isSlideDeckViewed = true;
            myLesson.save();
        }
    }

    /**
     * Same single-write rule as setLessonSlideViewed, for the video flag.
     */
    private void setLessonVideoViewed(RushLesson myLesson) {
        if (!myLesson.isVideoViewed) {
            myLesson.isVideoViewed = true;
            myLesson.save();
        }
    }

    /**
     * Fetches the lesson's slide deck, stores it with the lesson and opens the slide grid.
     *
     * @param myLesson
     */
    private void getSlideDeckAndLaunchSlideShow(final RushLesson myLesson) {
        // onPreExecute shows a wait dialog on the main thread, doInBackground fetches and stores
        // the deck, and either onCancelled or onPostExecute closes the dialog; only onPostExecute
        // goes on to open the slide grid.
        new AsyncTask<Void, Integer, Object>() {

            @Override
            protected void onPreExecute() {
                _waitDialog = new DialogWait();
                _waitDialog.createDialog(getActivity(), getString(R.string.lesson_list_wait_dialog_body));
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The lesson must already carry a slideDeck reference; callers reach here only
                    // for lessons whose slideDeck is set or whose deck is published.
                    final String slideDeckId = myLesson.slideDeck.getId();

                    // First MAKE THE CALL
                    ListRequest<SlideDeckSlideWrapper> mySlideDeckWrapper = ApplicationContext.ApiComm().getSlideDeck(slideDeckId);
                    // The parsed deck replaces the lesson's reference and save() persists it; the
                    // grid activity is only passed the lesson and section ids.
                    myLesson.slideDeck = DatabaseLoader.parseAndLoadSlideDeck(mySlideDeckWrapper, myLesson.slideDeck.getId());
                    myLesson.save();
                } catch (Echo360Exception e) {
                    // Errors other than "SERVER_ERROR" are treated as connection trouble: they are
                    // logged, the connectivity check runs, and the task is cancelled.
                    if (!e.getErrorType().equals("SERVER_ERROR")) {
                        ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                        Connectivity.checkForOffline(getActivity());
                        // After cancel(true) the returned exception is not delivered to
                        // onPostExecute, so neither the expired-credentials dialog nor the slide
                        // grid follows such an error.
                        cancel(true);
                    } else {
                        ApplicationContext.ApiLogger.logString("Echo360 Error getSlideDeck - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    }
                    // Server errors keep the task uncancelled, so onPostExecute receives this
                    // exception and can react to a 401.
                    return e;
                } catch (Exception ex) {
                    ApplicationContext.ApiLogger.logString("Error Getting Slide Deck for Lesson [" + myLesson.getId() + "]: " + ex.getMessage());
                }

                // Reached on success and after a non-network exception; a null result makes
                // onPostExecute skip the error branch and open the grid.
                return null;
            }

            // A cancelled task skips onPostExecute, so the wait dialog is closed here.
            @Override
            protected void onCancelled(Object object) {
                _waitDialog.destroyDialog();
            }

            @Override
            protected void onPostExecute(Object object) {

                _waitDialog.destroyDialog();

                // Only an exception object needs handling; null means success or an already logged
                // failure.
                if (object instanceof Echo360Exception) {
                    Echo360Exception e = (Echo360Exception) object;
                    ApplicationContext.ApiLogger.logString("Echo360 Getting Slide Deck for Lesson [" + myLesson.getId() + "]: " + e.getResponseCode() + " -- " + e.getErrorType() + " -- " + e.getServerMessage());

                    // A 401 means the session expired: confirming clears user data and restarts at
                    // LoginActivity. The slide grid below is started whether or not this dialog is
                    // shown.
                    if (e.getResponseCode() == 401) {
                        AlertDialog.Builder builder = DialogConfirm.create(getActivity(), getString(R.string.CredExpired));
                        builder.setPositiveButton(getString(R.string.changelog_ok_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null)
                                    dialog.dismiss();

                                // Return to the login screen
                                _myGlobalContext.clearUserData();
                                Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                                TaskStackBuilder.create(getActivity().getApplicationContext())
                                        .addNextIntentWithParentStack(intent)
                                        .startActivities();
                                getActivity().finish();
                            }
                        });
                        DialogConfirm.showDialog(builder, false);
                    }
                }

                // Start the Slide View Activity
                Intent slideShowIntent = new Intent(getActivity(), SlideDeckGridActivity.class);
                slideShowIntent.putExtra("lessonId", myLesson.getId());
                slideShowIntent.putExtra("sectionId", _sectionId);
                startActivity(slideShowIntent);
            }
        }.execute((Void) null);
    }

    /**
     * The guard skips the reload until onCreateView has created the list view that loadLessonList
     * reads.
     */
    public void refreshView() {
        // Refresh the Lesson List - Retain position
        if (_lessonSelectList != null)
            loadLessonList();
    }

    /**
     * Rebuilds _lessonList from the database. It saves the first visible row before reloading and
     * restores it afterwards when it was past the top. Online it may finish asynchronously: when
     * cover URLs are not yet resolved, the adapter is bound later by CloudFrontManagerHandler.
     */
    private void loadLessonList() {

        // Keep current position in the listview
        int currentPosition = _lessonSelectList.getFirstVisiblePosition();

        // Trigger the refreshing state
        if (ApplicationContext.isOnline)
            _swypeRefreshLayout.setRefreshing(true);

        // A fresh query each time, so lessons saved by other code, such as a refresh or a viewed
        // flag, are picked up.
        _sectionOwner = new RushSearch().whereId(_sectionId).findSingle(RushSection.class);

        // Emptied before the filter; if the section or its lessons are missing, the list stays
        // empty and no adapter is set here.
        _lessonList.clear();

        if ((_sectionOwner != null) && (_sectionOwner.lessons != null)) {
            if (ApplicationContext.isOnline) {
                // Online, every lesson of the matching kind is listed whether or not it has
                // playable media.
                if (_displayType.equals("scheduled")) {
                    for (RushLesson lesson : _sectionOwner.lessons) {
                        if (!lesson.isUnscheduled) {
                            _lessonList.add(lesson);
                        }
                    }
                } else if (_displayType.equals("unscheduled")) {
                    for (RushLesson lesson : _sectionOwner.lessons) {
                        if (lesson.isUnscheduled) {
                            _lessonList.add(lesson);
                        }
                    }
                }

                // Get all the URLS
                if (_myUrlManager.isInitialized()) {
                    // URLs already resolved, so bind immediately.
                    setLessonAdapter();
                } else {
                    // One entry per listed lesson, in list order; lessons with no "http" cover
                    // still add their value, which getView later ignores.
                    List<String> mediaUrls = new ArrayList<>();
                    for (RushLesson lesson : _lessonList) {
                        mediaUrls.add(lesson.coverImage);
                    }
                    String[] mediaUrlStrings = mediaUrls.toArray(new String[mediaUrls.size()]);
                    // Asynchronous: CloudFrontManagerHandler calls setLessonAdapter when the
                    // manager reports back.
                    _myUrlManager.getCloudFrontUrls(mediaUrlStrings);
                }

            } else { // offline

                /**
                 *
                 * We need to account for someone that may have removed a download from outside the app!!!
                 */
                List<String> offlineFolders = new ArrayList<>();
                try {
                    // Download folders are named by lesson id, so the file listing is the source
                    // of truth for offline lessons, even when the database still describes media.
                    // Any failure leaves the list empty and therefore shows no lessons.
                    offlineFolders = Arrays.asList(EncryptedDownload.getDownloadsPath(getActivity()).list());
                } catch (Exception e) {

                }

                // Offline a lesson is listed only when it matches the filter, has a published
                // video, has at least one media record, and has a download folder named with its
                // id; for example a scheduled, published lesson with one media file but no folder
                // is left out.
                for (RushLesson lesson : _sectionOwner.lessons) {
                    if (_displayType.equals("scheduled")) {
                        if (!lesson.isUnscheduled && lesson.isVideoPublished && lesson.mediaFiles.size() > 0 && offlineFolders.contains(lesson.getId()))
                            _lessonList.add(lesson);
                    } else if (_displayType.equals("unscheduled")) {
                        if (lesson.isUnscheduled && lesson.isVideoPublished && lesson.mediaFiles.size() > 0 && offlineFolders.contains(lesson.getId()))
                            _lessonList.add(lesson);
                    }
                }
                // Offline needs no cover URLs, so the adapter is bound at once.
                setLessonAdapter();
            }
        }

        // Reset position in the list
        if (currentPosition > 0)
            _lessonSelectList.setSelection(currentPosition);
    }

    /**
     * Sorts _lessonList in place and binds a new adapter on every call. When neither the stored
     * nor the current context exists, nothing is bound and the refresh spinner is left as it was.
     */
    private void setLessonAdapter() {

        Context context = _myContext;
        if (context == null) {
            context = getContext();
        }

        if (context != null) {
            if (isNewestToOldest)
                Collections.sort(_lessonList, RushLesson.newestToOldest);
            else
                Collections.sort(_lessonList, RushLesson.oldestToNewest);

            try {
                // A new adapter each time rather than notifyDataSetChanged, so the list view
                // rebinds every row from the freshly sorted list.
                _lessonSelectList.setAdapter(new LessonListAdapter(context, R.layout.list_lesson_row, _lessonList));

                // An empty result turns the overlay on; nothing in this method turns it off again.
                if (_lessonList.size() == 0) {
                    setOverlay(true);
                }
            } catch (Exception e) {
                Analytics.sendAnalyticData("Error", "LessonListLoad", e.getMessage());
            }

            // Stops the spinner that loadLessonList started when online.
            if (ApplicationContext.isOnline)
                _swypeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Flips the order and rebinds the lessons already loaded, without reading the database again.
     */
    public void changeSort() {

        isNewestToOldest = !isNewestToOldest;

        setLessonAdapter();
    }

    /**
     * Cached row views stored as the row's tag so recycled rows skip the findViewById calls.
     */
    static class ListItemViewHolder {
        int mPosition;
        TextView textLessonDate;
        TextView textLessonName;
        LinearLayout layoutLessonOffline;
        ImageView imSettings;
        ImageView imCover;
        ImageView imViewedState;
        ImageView imSlideDeckState;
        String lessonId;
    }

    /**
     * Created with the looper of the thread that constructs the fragment, so the callback runs
     * there. It stores the result in a global that other screens can read; msg.obj may be null
     * when the call returned nothing.
     */
    private final Handler sectionToggleHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Done with call, set the response (or null)
            ApplicationContext.CurrentSectionToggles = (SectionToggles) msg.obj;
            return true;
        }
    });

    /**
     * Receives the pull-to-refresh result. An exception stops the spinner and, for a 401, asks the
     * user to sign in again; any other result reloads the list from the database, where
     * loadLessonList stops the spinner after binding.
     */
    private final Handler AlpLessonHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            if (msg.obj instanceof Echo360Exception) {
                Echo360Exception myException = (Echo360Exception) msg.obj;
                if (_swypeRefreshLayout != null)
                    _swypeRefreshLayout.setRefreshing(false);
                // Only a 401 produces a dialog; other errors just end the refresh with the list
                // unchanged.
                if (myException.getResponseCode() == 401) {

                    AlertDialog.Builder builder = DialogConfirm.create(getActivity(), getString(R.string.CredExpired));
                    builder.setPositiveButton(getString(R.string.changelog_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null)
                                dialog.dismiss();

                            // Return to the login screen
                            _myGlobalContext.clearUserData();
                            // Building the login intent with its parent stack and then finishing
                            // this activity leaves LoginActivity as the screen the user returns
                            // to.
                            Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                            TaskStackBuilder.create(getActivity().getApplicationContext())
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities();
                            getActivity().finish();
                        }
                    });
                    DialogConfirm.showDialog(builder, false);
                }
            } else {
                // now let's update our lists
                loadLessonList();
            }

            return true;
        }
    });

    /**
     * The message carries nothing this code reads; its arrival means _myUrlManager can now map
     * cover URLs, so the rows can be bound.
     */
    private final Handler CloudFrontManagerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            setLessonAdapter();

            return true;
        }
    });

    /**
     * Second step of a download: the resolved URLs are copied into the pending download, which is
     * then queued on the shared task pool. _activeDownload must still be set when this message
     * arrives.
     */
    private final Handler CloudFrontDownloadHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            _activeDownload.updateContentUrl(_downloadUrlManager);
            ApplicationContext.submitRunnableTask(_activeDownload);

            return true;
        }
    });

    /**
     * Closes the progress dialog, shows either the error with its message or a cancellation toast,
     * and releases the rotation lock taken by createProgressDialog. Exceptions here are swallowed,
     * for example when the fragment is no longer attached.
     */
    private final Handler downloadErrorHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // msg.obj must be an EncryptedDownloadError; a different type throws inside the
                // try and is ignored.
                EncryptedDownload.EncryptedDownloadError errorObject = (EncryptedDownload.EncryptedDownloadError) msg.obj;

                // userCancel separates a cancel from the progress dialog, which only gets a toast,
                // from a real failure, which gets a dialog and is logged.
                if (errorObject.userCancel == false) {
                    // Show an error dialog to the user
                    AlertDialog.Builder alertBuilder = DialogConfirm.create(getActivity(), getString(R.string.activity_lesson_list_download_error) + errorObject.message);
                    alertBuilder.setPositiveButton(getActivity().getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialogInterface != null)
                                dialogInterface.dismiss();
                        }
                    });
                    DialogConfirm.showDialog(alertBuilder, false);

                    // Log the error to the Server Error Log
                    ApplicationContext.ApiLogger.logString(errorObject.message);
                    if (errorObject.originalException != null) {
                        ApplicationContext.ApiLogger.logString(errorObject.originalException.getMessage());
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.activity_lesson_list_download_cancel), Toast.LENGTH_LONG).show();
                }

                // Remove forced rotation
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            } catch (Exception ex) {
            }

            return true;
        }
    });

    /**
     * Converts byte counts into a 0 to 100 percentage for the progress bar, whose max is set to
     * 100 in createProgressDialog.
     */
    private final Handler downloadStatusHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            EncryptedDownload.EncryptedDownloadStatus statusObject = (EncryptedDownload.EncryptedDownloadStatus) msg.obj;

            if (_progressDialog != null) {
                // Float division avoids integer truncation; for example 2500 read of 10000 total
                // gives 0.25 times 100 = 25, and intValue() sets the bar to 25.
                Float progress = ((float) statusObject.read / (float) statusObject.total) * 100f;
                _progressDialog.setProgress(progress.intValue());
            }

            return true;
        }
    });

    /**
     * Closes the progress dialog, clears the active download, reloads the list so the row shows
     * its offline state, and releases the rotation lock.
     */
    private final Handler downloadCompleteHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            ApplicationContext.ApiLogger.logString("Download Complete");

            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                Toast.makeText(getActivity(), getString(R.string.activity_lesson_list_download_complete), Toast.LENGTH_LONG).show();
                // Cleared so the progress dialog's cancel button has no finished download to
                // cancel.
                _activeDownload = null;
                // Update the list
                loadLessonList();

                // Remove forced rotation
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } catch (Exception ex) {
            }

            return true;
        }
    });

    /**
     * Binds each lesson row; its list is the fragment's _lessonList, passed in by
     * setLessonAdapter.
     */
    private class LessonListAdapter extends ArrayAdapter<RushLesson> {
        final List<RushLesson> lessonList;

        public LessonListAdapter(Context context, int textViewResourceId, List<RushLesson> objects) {
            super(context, textViewResourceId, objects);
            this.lessonList = objects;
        }

        /**
         * Reuses the recycled row and its holder when given one, then resets every view that a
         * previous lesson may have changed. Any exception during binding is caught and the row is
         * returned as bound so far.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ListItemViewHolder mViewHolder;
            // A null convertView means no recycled row: inflate one and cache its views in a new
            // holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_lesson_row, parent, false);

                mViewHolder = new ListItemViewHolder();
                mViewHolder.textLessonDate = (TextView) convertView.findViewById(R.id.list_lesson_date);
                mViewHolder.textLessonName = (TextView) convertView.findViewById(R.id.list_lesson_name);
                mViewHolder.layoutLessonOffline = (LinearLayout) convertView.findViewById(R.id.list_lesson_offline_area);
                mViewHolder.imViewedState = (ImageView) convertView.findViewById(R.id.list_lesson_play_image);
                mViewHolder.imSlideDeckState = (ImageView) convertView.findViewById(R.id.list_lesson_slidedeck_image);
                mViewHolder.imCover = (ImageView) convertView.findViewById(R.id.list_lesson_coverimage);
                mViewHolder.imSettings = (ImageView) convertView.findViewById(R.id.list_lesson_settings);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ListItemViewHolder) convertView.getTag();
            }

            try {
                final RushLesson myLesson = lessonList.get(position);
                mViewHolder.mPosition = position;
                mViewHolder.lessonId = myLesson.getId();

                // Every remote or local cover load falls back to no_preview when loading fails.
                RequestOptions options = new RequestOptions().error(R.drawable.no_preview);
                if (ApplicationContext.isOnline) {
                    // Only covers that contain "http", compared case-insensitively, are mapped
                    // through the URL manager; any other value shows the placeholder.
                    if (myLesson.coverImage.toLowerCase().contains("http")) {
                        String coverUrl = _myUrlManager.findCloudFrontUrl(myLesson.coverImage);
                        Glide.with(getContext())
                                .load(coverUrl)
                                .apply(options)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false; // important to return false so the error placeholder can be placed
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets Glide place the loaded image into
                                        // the target as usual.
                                        return false;
                                    }
                                })
                                .into(mViewHolder.imCover);
                    } else {
                        Glide.with(getContext()).load(R.drawable.no_preview).into(mViewHolder.imCover);
                    }
                } else {
                    // Offline covers come from the preview file saved with the download; a missing
                    // file shows the placeholder.
                    final String localLocation = EncryptedDownload.getPreviewFileLocation(getActivity(), myLesson.getId());
                    File localFile = new File(localLocation);
                    if (localFile.exists()) {
                        Glide.with(getContext()).load(localLocation).apply(options).into(mViewHolder.imCover);
                    } else {
                        Glide.with(getContext()).load(R.drawable.no_preview).into(mViewHolder.imCover);
                    }
                }

                // Set the settings button
                setSettingsViewOnClickListener(mViewHolder.imSettings, myLesson, mViewHolder.imCover);

                // Unscheduled lessons and lessons whose start time cannot be formatted both show
                // the no-date text.
                if (!myLesson.isUnscheduled) {
                    //Tuesday, Sept 20
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

                    try {
                        mViewHolder.textLessonDate.setText(dateFormat.format(myLesson.startTime));
                    } catch (Exception e) {
                        mViewHolder.textLessonDate.setText(getString(R.string.activity_lesson_list_no_date));
                    }
                } else
                    mViewHolder.textLessonDate.setText(getString(R.string.activity_lesson_list_no_date));

                // Prefers displayName, falls back to name, and hides the label when both are null
                // or empty.
                if ((myLesson.displayName != null) && (!myLesson.displayName.isEmpty())) {
                    mViewHolder.textLessonName.setText(myLesson.displayName);
                    mViewHolder.textLessonName.setVisibility(View.VISIBLE);
                } else if ((myLesson.name != null) && (!myLesson.name.isEmpty())) {
                    mViewHolder.textLessonName.setText(myLesson.name);
                    mViewHolder.textLessonName.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.textLessonName.setVisibility(View.GONE);
                }

                // Hide both state icons by default
                mViewHolder.imViewedState.setVisibility(View.GONE);
                mViewHolder.imSlideDeckState.setVisibility(View.GONE);

                if (ApplicationContext.isOnline) {
                    // A non-zero length at the lesson's download path shows the offline marker;
                    // offline the marker is always hidden, since every listed lesson is
                    // downloaded.
                    File offlineFile = EncryptedDownload.getLessonDownloadPath(getActivity(), myLesson.getId());
                    if (offlineFile.length() > 0) {
                        mViewHolder.layoutLessonOffline.setVisibility(View.VISIBLE);
                    } else {
                        mViewHolder.layoutLessonOffline.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mViewHolder.layoutLessonOffline.setVisibility(View.INVISIBLE);
                }

                if (ApplicationContext.isOnline) {
                    // Online, each icon appears only for a published kind of content that the
                    // lesson actually has; a lesson with neither media files nor a deck shows no
                    // icon.
                    if ((myLesson.mediaFiles.size() > 0) && (myLesson.slideDeck != null)) {

                        // Video Viewed Icon
                        if (myLesson.isVideoPublished) {
                            mViewHolder.imViewedState.setVisibility(View.VISIBLE);
                            if (myLesson.isVideoViewed)
                                mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_watched);
                            else
                                mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_unwatched);

                            setImageViewOnClickListener(mViewHolder.imViewedState, 0, myLesson, VideoViewActivity.class);
                        }

                        // Slide Deck Viewed Icon
                        if (myLesson.isSlideDeckPublished) {
                            mViewHolder.imSlideDeckState.setVisibility(View.VISIBLE);
                            if (myLesson.isSlideDeckViewed)
                                mViewHolder.imSlideDeckState.setImageResource(R.drawable.ec_presentation_watched);
                            else
                                mViewHolder.imSlideDeckState.setImageResource(R.drawable.ec_presentation_unwatched);

                            setImageViewOnClickListener(mViewHolder.imSlideDeckState, 1, myLesson, SlideDeckGridActivity.class);
                        }
                    } else if ((myLesson.mediaFiles.size() == 0) && (myLesson.slideDeck != null)) {

                        // Slide Deck Viewed Icon
                        if (myLesson.isSlideDeckPublished) {
                            mViewHolder.imSlideDeckState.setVisibility(View.VISIBLE);
                            if (myLesson.isSlideDeckViewed)
                                mViewHolder.imSlideDeckState.setImageResource(R.drawable.ec_presentation_watched);
                            else
                                mViewHolder.imSlideDeckState.setImageResource(R.drawable.ec_presentation_unwatched);

                            setImageViewOnClickListener(mViewHolder.imSlideDeckState, 1, myLesson, SlideDeckGridActivity.class);
                        }
                    } else if ((myLesson.mediaFiles.size() > 0) && (myLesson.slideDeck == null)) {

                        // Video Viewed Icon
                        if (myLesson.isVideoPublished) {
                            mViewHolder.imViewedState.setVisibility(View.VISIBLE);
                            if (myLesson.isVideoViewed)
                                mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_watched);
                            else
                                mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_unwatched);

                            setImageViewOnClickListener(mViewHolder.imViewedState, 0, myLesson, VideoViewActivity.class);
                        }
                    }
                } else { // offline
                    // Offline only the video icon can appear, since only videos are listed and
                    // playable.
                    if (myLesson.isVideoPublished) {
                        mViewHolder.imViewedState.setVisibility(View.VISIBLE);
                        if (myLesson.isVideoViewed)
                            mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_watched);
                        else
                            mViewHolder.imViewedState.setImageResource(R.drawable.ec_video_unwatched);

                        setImageViewOnClickListener(mViewHolder.imViewedState, 0, myLesson, VideoViewActivity.class);
                    }
                }

            } catch (Exception ex) {

            }
            return convertView;
        }
    }

    /**
     * Builds the bottom sheet each time the settings icon is tapped, then sets which menu items
     * are visible, titled and enabled from the lesson's media records and the downloaded files,
     * before showing it.
     */
    private void setSettingsViewOnClickListener(ImageView settingsButton, final RushLesson myLesson, final ImageView previewImage) {

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BottomSheet mySheet = new BottomSheet.Builder(getActivity())
                        .title(getString(R.string.activity_lesson_list_bottomsheet_title))
                        .sheet(R.menu.lesson_list_settings)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Information only: explains that the lesson has nothing to
                                    // download.
                                    case R.id.mnu_lesson_list_no_media:
                                        AlertDialog.Builder alertBuilder = DialogConfirm.create(getActivity(), getString(R.string.activity_lesson_list_alert_no_media));
                                        alertBuilder.setPositiveButton(getActivity().getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (dialogInterface != null)
                                                    dialogInterface.dismiss();
                                            }
                                        });
                                        DialogConfirm.showDialog(alertBuilder, false);
                                        break;
                                    // Downloads the first media record that is primary and high
                                    // quality; if none matches, nothing happens.
                                    case R.id.mnu_lesson_list_video_one:
                                        // Get the primary high quality media
                                        for (RushMedia myMedia : myLesson.mediaFiles) {
                                            // Order matters: the progress dialog and the download
                                            // exist before URL resolution starts, because
                                            // CloudFrontDownloadHandler uses _activeDownload.
                                            if (myMedia.isPrimary && myMedia.isHighQuality) {
                                                createProgressDialog();

                                                // Create a download task
                                                _activeDownload = new EncryptedDownload(getActivity(), myLesson.getId(), myMedia.getId(), myMedia.s3url, previewImage, myLesson.captionUri, downloadStatusHandler, downloadCompleteHandler, downloadErrorHandler);

                                                // Get the CloudFront urls
                                                _downloadUrlManager = new CloudFrontManager(CloudFrontDownloadHandler);
                                                List<String> mediaUrls = new ArrayList<>();
                                                // The media URL is always resolved; the caption URL
                                                // is added only when present, so the request has one
                                                // or two entries.
                                                mediaUrls.add(myMedia.s3url);
                                                if (myLesson.captionUri != null && !myLesson.captionUri.isEmpty())
                                                    mediaUrls.add(myLesson.captionUri);
                                                String[] mediaUrlStrings = mediaUrls.toArray(new String[mediaUrls.size()]);
                                                _downloadUrlManager.getCloudFrontUrls(mediaUrlStrings);

                                                // Leaves the loop after the first match so only one
                                                // download is started; the break after the loop
                                                // leaves the switch.
                                                break;
                                            }
                                        }
                                        break;
                                    // Same flow as video one, for the first media record that is
                                    // high quality but not primary.
                                    case R.id.mnu_lesson_list_video_two:
                                        // Get the secondary high quality media
                                        for (RushMedia myMedia : myLesson.mediaFiles) {
                                            if (!myMedia.isPrimary && myMedia.isHighQuality) {
                                                createProgressDialog();

                                                // Create a download task
                                                _activeDownload = new EncryptedDownload(getActivity(), myLesson.getId(), myMedia.getId(), myMedia.s3url, previewImage, myLesson.captionUri, downloadStatusHandler, downloadCompleteHandler, downloadErrorHandler);

                                                // Get the CloudFront urls
                                                _downloadUrlManager = new CloudFrontManager(CloudFrontDownloadHandler);
                                                List<String> mediaUrls = new ArrayList<>();
                                                mediaUrls.add(myMedia.s3url);
                                                if (myLesson.captionUri != null && !myLesson.captionUri.isEmpty())
                                                    mediaUrls.add(myLesson.captionUri);
                                                String[] mediaUrlStrings = mediaUrls.toArray(new String[mediaUrls.size()]);
                                                _downloadUrlManager.getCloudFrontUrls(mediaUrlStrings);

                                                break;
                                            }
                                        }
                                        break;
                                    // After confirmation, deletes every downloaded file of the
                                    // lesson and reloads the list, which offline drops the lesson
                                    // from view.
                                    case R.id.mnu_lesson_list_remove_all:
                                        AlertDialog.Builder videoRemovalBuilder = DialogConfirm.create(getActivity(),
                                                "Are you sure you want to remove all the lesson media from your device?");
                                        videoRemovalBuilder.setPositiveButton(getActivity().getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (dialogInterface != null)
                                                    dialogInterface.dismiss();

                                                // Remove the file
                                                EncryptedDownload.removeLessonDirectory(getActivity(), myLesson.getId());
                                                loadLessonList();
                                            }
                                        });
                                        videoRemovalBuilder.setNegativeButton(getActivity().getString(R.string.generic_dialog_cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                if (dialogInterface != null)
                                                    dialogInterface.dismiss();
                                            }
                                        });
                                        DialogConfirm.showDialog(videoRemovalBuilder, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).build();

                // The sheet is built before the visibility rules so its menu can be changed before
                // show().
                Menu myMenu = mySheet.getMenu();
                // If we are offline, we should provide the remove download button
                List<File> mediaFiles = EncryptedDownload.getLessonMedia(getActivity(), myLesson.getId());

                // First split: whether any file for this lesson has been downloaded. Inside each
                // half, online and offline menus differ.
                if ((mediaFiles != null) && (mediaFiles.size() > 0)) {

                    if (ApplicationContext.isOnline) {
                        if ((myLesson.isVideoPublished) && (myLesson.mediaFiles.size() > 0)) {
                            myMenu.findItem(R.id.mnu_lesson_list_no_media).setVisible(false);
                            boolean currentDownloadsExist = false;

                            // With three or more media records, each high quality primary or
                            // secondary record whose id matches a downloaded file name is shown as
                            // already offline and disabled.
                            if (myLesson.mediaFiles.size() > 2) {
                                for (RushMedia myMedia : myLesson.mediaFiles) {
                                    if (myMedia.isPrimary && myMedia.isHighQuality) {
                                        for (File file : mediaFiles) {
                                            // we have a local file to set here
                                            if (myMedia.getId().equalsIgnoreCase(file.getName())) {
                                                myMenu.findItem(R.id.mnu_lesson_list_video_one).setTitle("Video One Available Offline");
                                                myMenu.findItem(R.id.mnu_lesson_list_video_one).setIcon(R.drawable.ic_smartphone_black_24dp);
                                                myMenu.findItem(R.id.mnu_lesson_list_video_one).setEnabled(false);
                                                currentDownloadsExist = true;
                                            }
                                        }
                                    } else if (!myMedia.isPrimary && myMedia.isHighQuality) {
                                        for (File file : mediaFiles) {
                                            // we have a local file to set here
                                            if (myMedia.getId().equalsIgnoreCase(file.getName())) {
                                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setTitle("Video Two Available Offline");
                                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setIcon(R.drawable.ic_smartphone_black_24dp);
                                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setEnabled(false);
                                                currentDownloadsExist = true;
                                            }
                                        }
                                    }
                                }
                            } else { // Fewer than three media on the lesson
                                // With one or two media records only the first download item is
                                // used; each downloaded file is compared with the first media
                                // record's id, and a file that does not match marks the item as
                                // already offline and disabled.
                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                                for (File file : mediaFiles) {
                                    if (myLesson.mediaFiles.get(0).getId().equalsIgnoreCase(file.getName())) {
                                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setTitle(getString(R.string.activity_lesson_list_bottomsheet_one_video));
                                    } else {
                                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setTitle("Video Available Offline");
                                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setIcon(R.drawable.ic_smartphone_black_24dp);
                                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setEnabled(false);
                                        currentDownloadsExist = true;
                                    }
                                }
                            }

                            // Set remove option
                            myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(currentDownloadsExist);
                        } else {
                            myMenu.findItem(R.id.mnu_lesson_list_video_one).setVisible(false);
                            myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                            myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(false);
                        }
                    } else {
                        // Offline with files present, removing them is the only action.
                        myMenu.findItem(R.id.mnu_lesson_list_no_media).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(true);
                    }
                } else {

                    if (ApplicationContext.isOnline) {
                        // No downloads yet: online with a published video, the offered items
                        // depend on the media count.
                        if ((myLesson.isVideoPublished) && (myLesson.mediaFiles.size() > 0)) {
                            myMenu.findItem(R.id.mnu_lesson_list_no_media).setVisible(false);

                            // It could be that this lesson has only one video
                            if (myLesson.mediaFiles.size() == 1) {
                                // One media record: the no-media notice is shown and both download
                                // items are hidden.
                                myMenu.findItem(R.id.mnu_lesson_list_no_media).setVisible(true);
                                myMenu.findItem(R.id.mnu_lesson_list_video_one).setVisible(false);
                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                            } else if (myLesson.mediaFiles.size() == 3) {
                                // Offer a single video download only
                                myMenu.findItem(R.id.mnu_lesson_list_video_one).setTitle(getString(R.string.activity_lesson_list_bottomsheet_one_video));
                                // Three media records: a single download item with the one-video
                                // title; with two or four or more, both download items stay.
                                myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                            }

                            myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(false);
                        } else {
                            myMenu.findItem(R.id.mnu_lesson_list_video_one).setVisible(false);
                            myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                            myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(false);
                        }
                    } else {
                        // Offline without files the remove item is still shown, matching the
                        // offline branch above.
                        myMenu.findItem(R.id.mnu_lesson_list_no_media).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_video_one).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_video_two).setVisible(false);
                        myMenu.findItem(R.id.mnu_lesson_list_remove_all).setVisible(true);
                    }
                }
                mySheet.show();
            }
        });
    }

    /**
     * Locks rotation first, then shows a non-cancellable horizontal bar whose only exit is its
     * cancel button or the download handlers dismissing it.
     */
    private void createProgressDialog() {

        // Set force rotation
        disableScreenRotation();

        // Show determinate progress bar
        _progressDialog = new ProgressDialog(getActivity());
        _progressDialog.setMessage(getString(R.string.activity_lesson_list_progressbar_message));
        _progressDialog.setIndeterminate(false);
        // Max 100 matches the percentage computed in downloadStatusHandler.
        _progressDialog.setMax(100);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);

        // Add a cancel button
        _progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.generic_dialog_cancel), new DialogInterface.OnClickListener() {
            // Asks the running download to stop; _activeDownload may still be null while URLs are
            // being resolved.
            public void onClick(DialogInterface dialog, int which) {
                if (_activeDownload != null)
                    _activeDownload.CancelDownload();
                dialog.dismiss();
            }
        });

        _progressDialog.show();
    }

    /**
     * Pins the activity to the orientation it currently shows, so rotating the device during a
     * download does not change the screen; the completion and error handlers set
     * SCREEN_ORIENTATION_SENSOR again.
     */
    private void disableScreenRotation() {
        // Stop the screen from rotating
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Maps the display rotation to the matching fixed orientation, for example ROTATION_270 to
        // reverse landscape; any other value leaves the orientation unchanged.
        switch (rotation) {
            case Surface.ROTATION_90:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_0:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Wires a row's state icon: type 0 opens a video and type 1 opens the slide deck, reusing the
     * same viewed-flag helpers as the item click.
     */
    private void setImageViewOnClickListener(ImageView imageView, final int type, final RushLesson mySelectedLesson, final Class<?> myActivity) {
        // Type = 0 (Video) or 1 (SlideDeck)
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) { // Video
                    // Online the icon opens the activity class it was given, passing the lesson
                    // and section ids.
                    if (ApplicationContext.isOnline) {
                        // Start the VIDEO view activity
                        setLessonVideoViewed(mySelectedLesson);
                        Intent videoViewIntent = new Intent(getActivity(), myActivity);
                        videoViewIntent.putExtra("lessonId", mySelectedLesson.getId());
                        videoViewIntent.putExtra("sectionId", _sectionId);
                        startActivity(videoViewIntent);
                    } else {

                        // Offline the given class is not used: a published video with downloaded
                        // files opens OfflineVideoViewActivity, otherwise the no-media toast
                        // appears.
                        if (mySelectedLesson.isVideoPublished) {
                            setLessonVideoViewed(mySelectedLesson);
                            // Check to see if we have a video stored offline
                            List<File> mediaFile = EncryptedDownload.getLessonMedia(getActivity(), mySelectedLesson.getId());
                            if ((mediaFile != null) && (mediaFile.size() > 0)) {
                                Intent videoViewIntent = new Intent(getActivity(), OfflineVideoViewActivity.class);
                                videoViewIntent.putExtra("lessonId", mySelectedLesson.getId());
                                videoViewIntent.putExtra("sectionId", _sectionId);
                                startActivity(videoViewIntent);
                            } else {
                                String noVideoMessage = getString(R.string.activity_lesson_list_no_media_message);
                                Toast.makeText(getActivity(), noVideoMessage, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String noVideoMessage = getString(R.string.activity_lesson_list_no_media_message);
                            Toast.makeText(getActivity(), noVideoMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (type == 1) { // SlideDeck
                    // Slide icons fetch the deck first, whether online or not; that fetch decides
                    // whether the grid opens.
                    setLessonSlideViewed(mySelectedLesson);
                    getSlideDeckAndLaunchSlideShow(mySelectedLesson);
                }
            }
        });
    }
}
