/*
 * Shows the bookmarks and notes saved for one lesson and lets the user open the video or slide
 * viewer from them, edit a note, or delete an entry. The lesson comes from the intent's lessonId
 * or, when that is empty, is the newest lesson of the section given by sectionId, with a spinner
 * and arrow buttons to move between that section's lessons. Each refresh follows one chain on the
 * main thread: a UserdataLoader task reports to getBookmarkHandler, which picks the bookmarks to
 * show and asks the CloudFrontManager for their thumbnail addresses; CloudFrontManagerHandler then
 * calls setStudyGuideAdapter, which renders the list and stops the refresh spinner. The caller
 * extra switches between a slide-only mode, which returns the chosen slide index to its caller,
 * and a full mode that starts other activities. Edits and deletions run as tasks that report to
 * bookmarkModifiedHandler, which restarts the same refresh chain.
 */
package com.pelrifen.echoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.uk.rushorm.core.RushSearch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.SlideDeckSlideWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.database.DatabaseLoader;
import com.pelrifen.echoupload.database.UserdataLoader;
import com.pelrifen.echoupload.model.db.RushBookmark;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.Connectivity;
import com.pelrifen.echoupload.networking.alp.DeleteBookmarkForLesson;
import com.pelrifen.echoupload.networking.alp.GetSlideDeckVisibility;
import com.pelrifen.echoupload.networking.alp.UpdateNoteForLesson;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;
import com.pelrifen.echoupload.utils.TextFormat;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class StudyGuideActivity extends AppCompatActivity {
    // Context and managers
    private Activity            _context;
    /**
     * Application object cast to the app's own class; it runs background tasks, holds the API
     * client and logger, and saves or clears the user's data.
     */
    private ApplicationContext  _myGlobalContext;
    /**
     * Turns raw thumbnail URLs into loadable ones; getView looks up each row's resolved URL in it
     * by the raw URL.
     */
    private CloudFrontManager   _myUrlManager;
    /**
     * Its spinner is switched on whenever a load starts, and only setStudyGuideAdapter switches it
     * off.
     */
    private SwipeRefreshLayout  _swypeRefreshLayout;
    /**
     * Wait dialog of the slide deck task: created in onPreExecute and destroyed in onPostExecute
     * or onCancelled; null until the first slide launch.
     */
    private  DialogWait         _waitDialog;

    // Variables
    private String _sectionId;
    /**
     * Id of the lesson on display; reassigned when the spinner changes lesson, so that onResume
     * reloads that same lesson from the database.
     */
    private String _lessonId;
    /**
     * Name of the launching screen; the value SlideDeckGridActivity selects slide-only mode. It
     * must be present, because equals is called on it directly in several places.
     */
    private String _caller;

    /**
     * Position in _currentSection.lessons of the lesson shown; starts at 0 because the lesson at
     * index 0 is the one shown first.
     */
    private int _currentIndex               = 0;
    /**
     * Lesson whose bookmarks are listed; read by the loaders and handlers, and replaced with a
     * fresh copy from the database in onResume.
     */
    private RushLesson _currentLesson;
    /**
     * Only loaded when no lessonId was passed; its lessons list, once sorted, is what the values
     * in _lessonMap index into.
     */
    private RushSection _currentSection;
    /**
     * Shown in place of the list when there are no bookmarks to display.
     */
    private LinearLayout _overlayLayout;

    // Arrays
    Map<String, Integer> _lessonMap         = new HashMap<>();
    /**
     * Bookmarks the list shows, in adapter order; click and long-click positions index into it
     * directly, so it has to be the same list the adapter holds.
     */
    private List<RushBookmark> _studyList   = new ArrayList<>();

    // UI Items
    private Spinner classSelector;
    private int numClasses;
    /**
     * Bookmark list view; its adapter is replaced on every refresh instead of being updated.
     */
    private ListView _studyGuideList;

    /**
     * Gives the weekday, short month name and day used as the prefix of each spinner label, in the
     * device locale.
     */
    private SimpleDateFormat lessonDateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_guide);
        // Fetch Application Variables
        _myGlobalContext = (ApplicationContext) this.getApplicationContext();
        _context = this;

        Intent intent = getIntent();

        // All three extras are read as strings; lessonId may be missing or empty, in which case
        // the section's newest lesson is chosen below.
        _sectionId = intent.getStringExtra("sectionId");
        _lessonId = intent.getStringExtra("lessonId");
        _caller = intent.getStringExtra("caller");

        _myGlobalContext.ApiLogger.logString("Preparing to view study guide for lesson: "+_lessonId);

        // Setup Activity Toolbar
        Toolbar toolbar  = (Toolbar) findViewById(R.id.studyGuideToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The support action bar can be absent, so the up arrow is only enabled when it exists;
        // pressing it is handled in onOptionsItemSelected.
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Setup the Bookmark Refresh Area
        _swypeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.studyGuideRefresh);
        // A pull reloads the current lesson's bookmarks; the loader reports to getBookmarkHandler,
        // which rebuilds the list and ends the refresh once thumbnails are resolved.
        _swypeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        _myGlobalContext.submitRunnableTask(new UserdataLoader(_currentLesson, getBookmarkHandler));
                    }
                }
        );

        // Load the lesson IDs but only if they are valid
        if((_lessonId == null) || (_lessonId.equals(""))){
            // Grab the Section
            _currentSection = new RushSearch().whereId(_sectionId).findSingle(RushSection.class);
            // Populate the Lesson List
            if(_currentSection != null && _currentSection.lessons != null && !_currentSection.lessons.isEmpty()) {
                // Sorts the section's own list in place, so every index kept in _lessonMap and
                // _currentIndex refers to this sorted order.
                Collections.sort(_currentSection.lessons, RushLesson.newestToOldest);

                // The sort puts the most recent lesson at index 0, which is shown first.
                _currentLesson = _currentSection.lessons.get(0);
                // The id is replaced so that onResume loads this lesson from the database.
                _lessonId = _currentLesson.getId();

                // Setup the Lesson Change Spinner
                classSelector = (Spinner) findViewById(R.id.studyGuideClassSpinner);
                // Tints the spinner's background drawable white with SRC_ATOP, which keeps the
                // drawable's shape and replaces its colour.
                classSelector.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

                // Setup the Lesson Listing Data
                List<String> lessonList = new ArrayList<>();
                // Counts positions in the lesson list, not in the spinner, so a lesson without any
                // name leaves a gap: lessons A, unnamed, C give labels mapped to 0 and 2.
                int index = 0;
                for (RushLesson lesson : _currentSection.lessons) {
                    // Check for non empty lesson names
                    if ((lesson.displayName != null) && (!lesson.displayName.equals(""))) {
                        // Append the date and time as well
                        if (lesson.startTime != null) {
                            // A label is the formatted date, a dash, then the name; createdAt
                            // stands in when startTime is null, and the name field is used when
                            // displayName is null or empty.
                            String label = (lessonDateFormat.format(lesson.startTime) + " - " + lesson.displayName);
                            lessonList.add(label);
                            // If two lessons produce the same label, the later put replaces the
                            // earlier index, so both spinner entries lead to the later lesson.
                            _lessonMap.put(label, index);
                        } else {
                            String label = (lessonDateFormat.format(lesson.createdAt) + " - " + lesson.displayName);
                            lessonList.add(label);
                            _lessonMap.put(label, index);
                        }
                    } else if ((lesson.name != null) && (!lesson.name.equals(""))) {
                        // Append the date and time as well
                        if (lesson.startTime != null) {
                            String label = (lessonDateFormat.format(lesson.startTime) + " - " + lesson.name);
                            lessonList.add(label);
                            _lessonMap.put(label, index);
                        } else {
                            String label = (lessonDateFormat.format(lesson.createdAt) + " - " + lesson.name);
                            lessonList.add(label);
                            _lessonMap.put(label, index);
                        }
                    } else {
                        // Keep the index aligned with the position in the lesson list
                        index++;
                        continue;
                    }

                    index++;
                }
                // Add change listener for index
                classSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The spinner also reports its initial selection of position 0 here; if the
                    // newest lesson has no name, position 0 maps to index 1, which differs from
                    // _currentIndex 0, so that lesson loads.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Start refresh indicator
                        _swypeRefreshLayout.setRefreshing(true);
                        // Fetch selected item value
                        String label = parent.getItemAtPosition(position).toString();
                        // Every label in the adapter was put into the map, so the lookup finds an
                        // index; it is a position in the sorted lessons list, not a spinner
                        // position.
                        int index = _lessonMap.get(label);
                        // Check to make sure we are not already on that item
                        if (index != _currentIndex) {
                            // When the index is unchanged no loader starts here, so the indicator
                            // switched on above stays on until some other load finishes.
                            _currentIndex = index;
                            _currentLesson = _currentSection.lessons.get(_currentIndex);
                            _lessonId = _currentLesson.getId();
                            // Load the new userdata
                            _myGlobalContext.submitRunnableTask(new UserdataLoader(_currentLesson, getBookmarkHandler));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Assign the list to the spinner adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, lessonList);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                classSelector.setAdapter(adapter);

                // Listener for the back button
                ImageView classBack = (ImageView) findViewById(R.id.studyGuideClassBack);
                // Steps one entry back and wraps: with 5 entries, position 0 gives -1 and then 4.
                // Nothing happens with fewer than two labels, and setting the selection lets
                // onItemSelected do the loading.
                classBack.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Move select the prior item
                                if(_lessonMap.size() > 1) {
                                    _swypeRefreshLayout.setRefreshing(true);
                                    int currentIndex = (classSelector.getSelectedItemPosition() - 1);
                                    // Make Sure we can roll over to the last
                                    if (currentIndex < 0) {
                                        currentIndex = (classSelector.getAdapter().getCount() - 1);
                                    }
                                    classSelector.setSelection(currentIndex);
                                }
                            }
                        }
                );

                // Listener for the forward button
                ImageView classForward = (ImageView) findViewById(R.id.studyGuideClassForward);
                // Steps forward and wraps: with 5 entries, position 4 gives 5, which is past the
                // last position 4, so it becomes 0.
                classForward.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Move to the next item
                                if(_lessonMap.size() > 1){
                                    _swypeRefreshLayout.setRefreshing(true);
                                    int currentIndex = (classSelector.getSelectedItemPosition() + 1);
                                    // Make sure they can roll back to the beginning
                                    if (currentIndex > (classSelector.getAdapter().getCount() - 1))
                                        currentIndex = 0;
                                    classSelector.setSelection(currentIndex);
                                }
                            }
                        }
                );
            }
        }

        // Variations in the users for the page, if he is from the slides page, change the title,
        // otherwise show the lesson selector
        LinearLayout hideSelect = (LinearLayout) findViewById(R.id.studyGuideSelect);
        // Slide-only mode only changes the title and leaves the selector at its layout visibility;
        // any other caller has the selector shown.
        if(_caller.equals("SlideDeckGridActivity")){
            setTitle(getString(R.string.activity_study_guide_title_slide));
        }
        else{
            hideSelect.setVisibility(View.VISIBLE);
        }

        // Setup the Bookmark Display List
        _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);
        // The manager was given CloudFrontManagerHandler, so resolved thumbnails lead to
        // setStudyGuideAdapter; both exist before onResume starts the first load.
        _studyGuideList = (ListView) findViewById(R.id.studyGuideList);
        // Check for activity quick launches, or display the popup
        _studyGuideList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    // The position indexes _studyList, the same list the current adapter holds.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Selected bookmark item
                        final RushBookmark selectedBookmark = _studyList.get(position);

                        // Check if we are going to a slide and have been passed from a slide page, or not
                        if (_caller.equals("SlideDeckGridActivity")) {
                            // In slide-only mode the list holds only slide and multiple bookmarks,
                            // both with a non-null type, so no null check is needed; the slide
                            // number is returned as slideIndex and this screen closes.
                            if(selectedBookmark.type.equals("slide") || selectedBookmark.type.equals("multiple")){
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("slideIndex", selectedBookmark.slideBookmark.slideNum);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        } else {
                            // Outside slide-only mode bookmarks with a null type are listed as
                            // well, so the check comes first; rows with a null or unrecognised
                            // type do nothing on click.
                            if ((selectedBookmark.type != null)) {
                                if(selectedBookmark.type.equals("video")){
                                    // Opens the video player for this lesson and section with
                                    // seekTo set to the bookmark's timestamp.
                                    Intent videoIntent = new Intent(StudyGuideActivity.this, VideoViewActivity.class);
                                    videoIntent.putExtra("lessonId", _lessonId);
                                    videoIntent.putExtra("sectionId", _sectionId);
                                    videoIntent.putExtra("seekTo", selectedBookmark.videoBookmark.timestamp);
                                    startActivity(videoIntent);
                                } else if (selectedBookmark.type.equals("slide")) {
                                    if (_caller.equals("SlideDeckGridActivity")) {
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("slideIndex", selectedBookmark.slideBookmark.slideNum);
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                    // Populate the slides
                                    else{
                                        // Fetches the slide deck in the background, then opens the
                                        // slide viewer at this bookmark's slide.
                                        getSlideDeckAndLaunchSlideShow(_currentLesson, selectedBookmark.slideBookmark.slideNum);
                                    }
                                } else if (selectedBookmark.type.equals("multiple")) {
                                    // A bookmark of type multiple has both a slide and a video
                                    // position, so the user picks which one to open; the slide
                                    // button goes to the deck and the other button to the video.
                                    AlertDialog.Builder alertDialogBuilder = DialogConfirm.create(StudyGuideActivity.this, getString(R.string.activity_lesson_list_alert_option_message));
                                    alertDialogBuilder.setPositiveButton(getString(R.string.activity_lesson_list_alert_option_slide), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(dialog != null)
                                                dialog.dismiss();

                                            if (_caller.equals("SlideDeckGridActivity")) {
                                                Intent resultIntent = new Intent();
                                                resultIntent.putExtra("slideIndex", selectedBookmark.slideBookmark.slideNum);
                                                setResult(Activity.RESULT_OK, resultIntent);
                                                finish();
                                            }
                                            // Populate the slides
                                            else{
                                                getSlideDeckAndLaunchSlideShow(_currentLesson, selectedBookmark.slideBookmark.slideNum);
                                            }
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton(getString(R.string.activity_lesson_list_alert_option_video), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(dialog != null)
                                                dialog.dismiss();

                                            Intent videoIntent = new Intent(StudyGuideActivity.this, VideoViewActivity.class);
                                            videoIntent.putExtra("lessonId", _lessonId);
                                            videoIntent.putExtra("sectionId", _sectionId);
                                            videoIntent.putExtra("seekTo", selectedBookmark.videoBookmark.timestamp);
                                            startActivity(videoIntent);
                                        }
                                    });
                                    DialogConfirm.showDialog(alertDialogBuilder, false);
                                }
                            }
                        }
                    }
                });

        // Bookmark delete and edit note popup for list item pressing
        _studyGuideList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returns true so the long press is consumed and the ordinary click does not also
            // fire.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Selected bookmark item
                final RushBookmark selectedBookmark = _studyList.get(position);
                // Check to see if its a simple bookmark, or a bookmark + note
                if(selectedBookmark.isBookmark) {
                    // Deletion Confirmation before request is made
                    AlertDialog.Builder dialogBuilder = DialogConfirm.create(StudyGuideActivity.this, getString(R.string.activity_studyguide_delete_bookmark_confirmation));
                    // A plain bookmark only offers deletion, after confirmation; the delete task
                    // reports to bookmarkModifiedHandler, which reloads the list.
                    dialogBuilder.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null)
                                dialog.dismiss();

                            Analytics.sendAnalyticData("interaction", "Button_Click", "delete_bookmark");
                            _myGlobalContext.submitRunnableTask(new DeleteBookmarkForLesson(_context, selectedBookmark.getId(), bookmarkModifiedHandler));
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                }
                else{
                    // Inflate the custom view
                    View noteWindow = LayoutInflater.from(StudyGuideActivity.this).inflate(R.layout.dialog_note, null);
                    // Attach it to the alert builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(StudyGuideActivity.this);
                    builder.setView(noteWindow);
                    // Fetch all the UI elements
                    final TextView dialogHeader  = (TextView) noteWindow.findViewById(R.id.dialog_note_text_header);
                    final EditText dialogEdit    = (EditText) noteWindow.findViewById(R.id.dialog_note_radio_edittext);
                    final RadioButton radioLater = (RadioButton) noteWindow.findViewById(R.id.dialog_note_radio_later);
                    final RadioButton radioTest  = (RadioButton) noteWindow.findViewById(R.id.dialog_note_radio_test);
                    final RadioButton radioEdit  = (RadioButton) noteWindow.findViewById(R.id.dialog_note_radio_text);
                    // Assign change listener for when the user clicks custom radio
                    RadioGroup noteGroup = (RadioGroup) noteWindow.findViewById(R.id.dialog_note_radio_group);
                    // Registered before the initial radio state is set below, so the setChecked
                    // calls there also run this listener.
                    noteGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            RadioButton selected = (RadioButton) group.findViewById(checkedId);
                            // Only the custom text choice shows the text field and the keyboard;
                            // the two preset choices hide both.
                            if (selected.equals(radioEdit)) {
                                dialogEdit.setVisibility(View.VISIBLE);
                                dialogEdit.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(dialogEdit, InputMethodManager.SHOW_FORCED);
                            } else {
                                // Hiding the keyboard is best effort; a failure is ignored and the
                                // field is still hidden.
                                try{
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialogEdit.getWindowToken(), 0);
                                }
                                catch (Exception e){
                                    // Couldnt hide keyboard
                                }
                                dialogEdit.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Make Sure all elements are displayed correctly - note the last if!
                    if (selectedBookmark.displayText.equals(getString(R.string.dialog_note_on_test))) {
                        // Text equal to one of the two preset strings reopens with that radio
                        // chosen; any other text is treated as a custom note and placed in the
                        // field with the keyboard shown.
                        radioTest.setChecked(true);
                        dialogEdit.setVisibility(View.GONE);
                    } else if (selectedBookmark.displayText.equals(getString(R.string.dialog_note_review_later))) {
                        radioLater.setChecked(true);
                        dialogEdit.setVisibility(View.GONE);
                    } else {
                        radioEdit.setChecked(true);
                        dialogEdit.setVisibility(View.VISIBLE);
                        dialogEdit.setText(selectedBookmark.displayText);
                        dialogEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(dialogEdit, InputMethodManager.SHOW_FORCED);
                    }
                    // Set the dialog title, since all the rest of the elements should
                    // have been correctly set by now
                    dialogHeader.setText(getString(R.string.activity_slideview_dialog_editnote));
                    // Setup the alert box
                    builder.setCancelable(false)
                            // On Save button handler
                            .setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                                // The keyboard is hidden first, since an AlertDialog button closes
                                // the dialog after its handler returns.
                                public void onClick(DialogInterface dialog, int id) {
                                    try{
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(dialogEdit.getWindowToken(), 0);
                                    }
                                    catch (Exception e){
                                        // Couldnt hide keyboard
                                    }

                                    // Build the string result
                                    String dialogResult = "";
                                    // The saved text is the preset string for either preset
                                    // choice, or the field's text for the custom choice; it stays
                                    // empty if no radio is checked.
                                    if (radioLater.isChecked()) {
                                        dialogResult = getString(R.string.dialog_note_review_later);
                                        Analytics.sendAnalyticData("study_note", "update", "Review Later");
                                    }
                                    else if (radioTest.isChecked()) {
                                        dialogResult = getString(R.string.dialog_note_on_test);
                                        Analytics.sendAnalyticData("study_note", "update", "On Test");
                                    }
                                    else if (radioEdit.isChecked()) {
                                        dialogResult = dialogEdit.getText().toString();
                                        // Only the custom note's length goes to analytics, not its
                                        // text; the update task then reports to
                                        // bookmarkModifiedHandler.
                                        Analytics.sendAnalyticData("study_note", "update", String.valueOf(dialogResult.length()));
                                    }
                                    // Send the final result
                                    _myGlobalContext.submitRunnableTask(new UpdateNoteForLesson(selectedBookmark.getId(), dialogResult, bookmarkModifiedHandler));
                                }
                            })
                            // On Cancel handler
                            .setNegativeButton(getString(R.string.generic_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try{
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(dialogEdit.getWindowToken(), 0);
                                    }
                                    catch (Exception e){
                                        // Couldnt hide keyboard
                                    }

                                    dialog.cancel();
                                }
                            })
                            // On Delete button handler
                            .setNeutralButton(getString(R.string.menu_response_delete), new DialogInterface.OnClickListener() {
                                // Deleting a note uses the same task as deleting a bookmark, keyed
                                // by the bookmark's id.
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dialog != null)
                                        dialog.dismiss();

                                    Analytics.sendAnalyticData("interaction", "Button_Click", "delete_note");
                                    _myGlobalContext.submitRunnableTask(new DeleteBookmarkForLesson(_context, selectedBookmark.getId(), bookmarkModifiedHandler));
                                }
                            });
                    // Create the alert box
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            return true;
            }
        });

        // Connect background image relation
        _overlayLayout = (LinearLayout) findViewById(R.id.studyGuideNotificationLayout);
    }

    // ------------------------------------
    // Populate and launch SlideView
    // 1. Set parameters
    // 2. Set the next activity
    // 3. Fetch & Save the slideDeck for the lesson
    // ------------------------------------
    private void getSlideDeckAndLaunchSlideShow(final RushLesson lesson, final int index){
        // onPreExecute shows the wait dialog on the main thread, doInBackground does the network
        // and database work, and onPostExecute or onCancelled removes the dialog.
        AsyncTask<Void, Integer, Void> getSlideDeck = new AsyncTask<Void, Integer, Void>() {

            // -----------------------------------
            // Get slide deck and attach the current user setting to the lesson
            // -----------------------------------
            @Override
            protected Void doInBackground(Void... voidList) {
                // The lesson object is changed in place, so the deck, viewed flag and visibility
                // set here are also seen through _currentLesson whenever that is the same object.
                try {
                    // Get the slide deck
                    ListRequest<SlideDeckSlideWrapper> request = _myGlobalContext.ApiComm().getSlideDeck(lesson.slideDeck.getId());
                    // Parse everything
                    lesson.slideDeck = DatabaseLoader.parseAndLoadSlideDeck(request, lesson.slideDeck.getId());
                    // Update the parent
                    if (!lesson.isSlideDeckViewed)
                        lesson.isSlideDeckViewed = true;
                    // Get the visibility
                    GetSlideDeckVisibility.getSlideDeckVisibilityBlocking(lesson);
                    // Save the Lesson
                    lesson.save();
                } catch (Echo360Exception apie) {
                    _myGlobalContext.ApiLogger.logString("Error Getting Slide Deck for Lesson [" + lesson.getId() + "]: " + apie.getServerMessage());
                    // A 401 response clears the user data, restarts at the login screen with a
                    // fresh parent stack and closes this screen. The dialog is shown on the UI
                    // thread.
                    if (apie.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = DialogConfirm.create(StudyGuideActivity.this, getString(R.string.CredExpired));
                                alertDialogBuilder.setPositiveButton(getString(R.string.changelog_ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (dialog != null)
                                            dialog.dismiss();

                                        // Wipe the session data
                                        _myGlobalContext.clearUserData();
                                        // Transistion to the login page
                                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                        TaskStackBuilder.create(_myGlobalContext)
                                                .addNextIntentWithParentStack(i)
                                                .startActivities();
                                        finish();
                                    }
                                });
                                // Show the dialog
                                DialogConfirm.showDialog(alertDialogBuilder, false);
                            }
                        });
                    } else if (!apie.getErrorType().equals("SERVER_ERROR")) {
                        // Any error type other than SERVER_ERROR is handled as a connectivity
                        // problem, after logging the type and message.
                        _myGlobalContext.ApiLogger.logString("[" + apie.getErrorType() + "] Error Message: " + apie.getMessage());
                        Connectivity.checkForOffline(_context);
                        // A cancelled task calls onCancelled and not onPostExecute, so the slide
                        // view is not opened after a connectivity error.
                        cancel(true);
                    } else {
                        // A server error, like any other exception below, is only logged; the task
                        // then completes normally, so onPostExecute still opens the slide viewer
                        // with whatever deck the lesson holds.
                        _myGlobalContext.ApiLogger.logString("Echo360 Error getSlideDeck - Server Response [" + apie.getResponseCode() + "] Server Message: " + apie.getServerMessage());
                    }
                } catch (Exception e) {
                    _myGlobalContext.ApiLogger.logString("Error Getting Slide Deck for Lesson [" + lesson.getId() + "]: " + e.getMessage());
                }
                return null;
            }

            // -----------------------------------
            // Clean up our waiting screen and setup next pop up screen
            // -----------------------------------
            @Override
            protected void onPostExecute(Void voidObj){
                if (_waitDialog != null) {
                    _waitDialog.destroyDialog();
                }

                Analytics.sendAnalyticData("interaction", "Button_Click", "StudyGuide_Launch_Slide");
                // The slide viewer gets the lesson id, the section id and the zero-based slide
                // index; its extra keys are capitalised differently from those given to
                // VideoViewActivity.
                Intent slideIntent = new Intent(StudyGuideActivity.this, SlideViewActivity.class);
                slideIntent.putExtra("LessonID", lesson.getId());
                slideIntent.putExtra("SectionID", _sectionId);
                slideIntent.putExtra("SlideIndex", index);
                startActivity(slideIntent);
            }

            // A connectivity error cancels the task, which skips onPostExecute.
            @Override
            protected void onCancelled() {
                if (_waitDialog != null) {
                    _waitDialog.destroyDialog();
                }
            }

            // -----------------------------------
            // Monitor our list running to keep the screen loading and show it
            // -----------------------------------
            @Override
            protected void onPreExecute() {
                // A new dialog is made for each launch and stored in the shared field, which the
                // completion callbacks later destroy.
                _waitDialog = new DialogWait();
                _waitDialog.createDialog(StudyGuideActivity.this, getString(R.string.lesson_list_wait_dialog_body));
            }
        };
        // The argument is unused; every input the task needs is captured from the final
        // parameters.
        getSlideDeck.execute((Void) null);
    }

    // ---------------------------------------------------------------
    //  ACTIVITY LIFE CYCLE EVENTS
    // ---------------------------------------------------------------
    @Override
    protected void onResume() {
        // Reloads the lesson from the database on every resume, which also sets _currentLesson the
        // first time when a lessonId was passed in, and then restarts the bookmark load.
        super.onResume();
        // Fetch the current lesson object
        _currentLesson = new RushSearch().whereId(_lessonId).findSingle(RushLesson.class);
        // Refresh indicator
        _swypeRefreshLayout.setRefreshing(true);
        // Re-get bookmarks
        _myGlobalContext.submitRunnableTask(new UserdataLoader(_currentLesson, getBookmarkHandler));
    }
    @Override
    protected void onPause() {
        super.onPause();
        _myGlobalContext.saveUserData();
    }

    // -----------------------------------
    // Back button pressed action
    // -----------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, returning to whatever is beneath it in the back stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ---------------------------------------------------------------
    //  ASYNC HANDLERS
    // ---------------------------------------------------------------
    private final Handler bookmarkModifiedHandler = new Handler(new Handler.Callback() {
        // Runs on the main thread, because the handler is built while the activity is constructed
        // and no looper is given; any message from an edit or delete triggers a full reload,
        // whatever it contains.
        @Override
        public boolean handleMessage(Message msg) {
            // Refresh indicator
            _swypeRefreshLayout.setRefreshing(true);
            // Perform a full refresh after modification
            _myGlobalContext.submitRunnableTask(new UserdataLoader(_currentLesson, getBookmarkHandler));
            return true;
        }
    });
    /**
     * Receives the manager's message that thumbnail URLs are ready and renders the list; the
     * message content is not read.
     */
    private final Handler CloudFrontManagerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setStudyGuideAdapter();
            return true;
        }
    });
    /**
     * Decides which bookmarks the list shows and requests their thumbnail URLs; rendering waits
     * for CloudFrontManagerHandler.
     */
    private final Handler getBookmarkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must hold a Boolean, since it is cast and unboxed.
            boolean result = (Boolean) msg.obj;
            // A fresh list is started each time, so a lesson with no bookmarks clears what was
            // shown before.
            _studyList = new ArrayList<>();


            // Build the specific list based on what view we need
            if (_caller.equals("SlideDeckGridActivity")) {
                // Filter out the values that are not for this list view
                if ((_currentLesson != null) && (_currentLesson.bookmarks != null)) {
                    // Slide-only mode copies only slide and multiple bookmarks into the new list,
                    // skipping those whose type is null.
                    for (RushBookmark mark : _currentLesson.bookmarks) {
                        // Check for slide-specific bookmarks
                        if (mark.type == null)
                            continue;
                        if ((mark.type.equals("slide")) || (mark.type.equals("multiple"))) {
                            _studyList.add(mark);
                        }
                    }
                }

            } else{
                // Check to make sure we have data
                if ((_currentLesson != null) && (_currentLesson.bookmarks != null))
                    _studyList = _currentLesson.bookmarks;
            }

            // Collate all the relevant thumbnail urls into simple array
            List<Object> url_list = new ArrayList<>();

            // In full mode _studyList is the lesson's own bookmarks list, not a copy, so the sort
            // in setStudyGuideAdapter reorders the lesson's list too. Only video, slide and
            // multiple bookmarks add a URL: types video, null and slide give two.
            for (RushBookmark mark : _studyList) {
                // Check if type is non null
                if (mark.type != null) {
                    // Video based urls
                    if (mark.type.equals("video")) {
                        url_list.add(mark.videoBookmark.thumbnailUrl);
                    }
                    // Slide based urls
                    else if (mark.type.equals("slide")) {
                        url_list.add(mark.slideBookmark.thumbnailUrl);
                    }
                    // Multiple based urls, use slide as main reference
                    else if (mark.type.equals("multiple")) {
                        // Multiple bookmarks contribute their slide thumbnail, the same one
                        // getView later looks up for them.
                        url_list.add(mark.slideBookmark.thumbnailUrl);
                    }
                }
            }
            // Build the relevant CloudfrontURL Array
            Object[] urls = url_list.toArray(new Object[url_list.size()]);

            // Build the cloudfront files flush
            String[] url_obj = new String[urls.length];
            // Copies the collected values into a String array of the same length and order for the
            // manager.
            for (int i = 0; i < urls.length; i++) {
                url_obj[i] = (String) urls[i];
            }
            // Until the manager's handler fires, the previous adapter stays on screen.
            _myUrlManager.getCloudFrontUrls(url_obj);
            return true;
        }
    });

    // Setup the bookmark list items
    private void setStudyGuideAdapter() {
        // Sort by natural order
        Collections.sort(_studyList);
        // Attach list adapter
        _studyGuideList.setAdapter(new StudyGuideListAdapter(this, R.layout.list_study_row, _studyList));

        // Display overlay if we have no content
        if(_studyList.size() == 0)
            _overlayLayout.setVisibility(View.VISIBLE);
        else{
            // Sorting relies on RushBookmark's natural ordering and happens before the adapter
            // sees the list; a non-empty list hides the overlay again after an earlier empty one.
            _overlayLayout.setVisibility(View.GONE);
        }
        // Stop refresh indicator
        _swypeRefreshLayout.setRefreshing(false);
    }

    // ---------------------------------------------------------------
    //  List Adapter
    // ---------------------------------------------------------------
    private class StudyGuideListAdapter extends ArrayAdapter<RushBookmark>{
        /**
         * Same list object as _studyList, so the adapter and the click handlers agree on
         * positions.
         */
        final List<RushBookmark> studyList;

        public StudyGuideListAdapter(Context context, int resourceId, List<RushBookmark> resource) {
            super(context, resourceId, resource);
            this.studyList = resource;
            // Instance field initialisers run before this constructor body, so formatter already
            // exists here although it is declared further down.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Pattern for timestamps written as year-month-day, a literal T, then hours, minutes,
         * seconds and milliseconds, read as GMT.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

        // Inflate List Item Views
        @Override
            public View getView(int mPosition, View convertView, ViewGroup parent) {
                // local variables
                View view = convertView;
                // ----------------------------------------------
                // [[[[[[  Bind individual list items  ]]]]]]]
                // ----------------------------------------------
                // Inflate the view
                if (view == null) {
                    // Inflate a new view
                    view = getLayoutInflater().inflate(R.layout.list_study_row, parent, false);
                    // Populate the Lesson View Holder
                    StudyGuideItemViewHolder studyItemHolder = new StudyGuideItemViewHolder();
                    // Each child view is looked up once per inflated row; a recycled row reuses
                    // the holder stored in its tag.
                    studyItemHolder.thumbnail = (ImageView) view.findViewById(R.id.list_study_preview);
                    studyItemHolder.videoIcon = (ImageView) view.findViewById(R.id.list_study_play_image);
                    studyItemHolder.slideIcon = (ImageView) view.findViewById(R.id.list_study_slidedeck_image);
                    studyItemHolder.description = (TextView) view.findViewById(R.id.list_study_description);
                    studyItemHolder.displayText = (TextView) view.findViewById(R.id.list_study_text);
                    view.setTag(studyItemHolder);
                }
                // Recycle the view
                final RushBookmark result = studyList.get(mPosition);
                // Every row carries a holder, because a row is only inflated in the branch above,
                // which also sets its tag.
                StudyGuideItemViewHolder studyItemHolder = (StudyGuideItemViewHolder) view.getTag();

                // Populate the Study Item View Holder
                studyItemHolder.mPosition = mPosition;
                studyItemHolder.displayText.setText(result.displayText);

                // Stays empty when no thumbnail applies, which selects the placeholder image
                // below.
                String cloudFrontUrl = "";

                // Assign the relevant settings and cloudfront URL for display
                if (result.type != null) {
                    // Variations if we came from the slide page, hide play icon and show the
                    // slide number
                    if (_caller.equals("SlideDeckGridActivity")) {
                        // Display Slide Number Info
                        if(result.type.equals("slide")){
                            // Slide numbers are stored from zero and shown from one: slideNum 2
                            // shows Slide 3.
                            cloudFrontUrl = _myUrlManager.findCloudFrontUrl(result.slideBookmark.thumbnailUrl);
                            // Both icon visibilities are set in each branch because a recycled row
                            // may still show the icons of its previous bookmark type.
                            studyItemHolder.videoIcon.setVisibility(View.GONE);
                            studyItemHolder.slideIcon.setVisibility(View.VISIBLE);
                            studyItemHolder.description.setText("Slide " + (result.slideBookmark.slideNum + 1));
                        }
                        // Display Slide Number Info
                        else if(result.type.equals("multiple")){
                            cloudFrontUrl = _myUrlManager.findCloudFrontUrl(result.slideBookmark.thumbnailUrl);
                            studyItemHolder.videoIcon.setVisibility(View.GONE);
                            studyItemHolder.slideIcon.setVisibility(View.VISIBLE);
                            studyItemHolder.description.setText("Slide " + (result.slideBookmark.slideNum + 1));
                        }
                    }
                    // Otherwise show the standard play icon
                    else{
                        // Display Media Timestamp
                        if(result.type.equals("video")){
                            // Video rows show the bookmark timestamp as formatted by
                            // TextFormat.mediaDisplayTime.
                            cloudFrontUrl = _myUrlManager.findCloudFrontUrl(result.videoBookmark.thumbnailUrl);
                            studyItemHolder.videoIcon.setVisibility(View.VISIBLE);
                            studyItemHolder.slideIcon.setVisibility(View.GONE);
                            studyItemHolder.description.setText(TextFormat.mediaDisplayTime(result.videoBookmark.timestamp));
                        }
                        // Display Slide Number Info
                        else if(result.type.equals("slide")){
                            cloudFrontUrl = _myUrlManager.findCloudFrontUrl(result.slideBookmark.thumbnailUrl);
                            studyItemHolder.videoIcon.setVisibility(View.GONE);
                            studyItemHolder.slideIcon.setVisibility(View.VISIBLE);
                            studyItemHolder.description.setText("Slide " + (result.slideBookmark.slideNum + 1));
                        }
                        // Display the appropriate icons for the media + section
                        else if(result.type.equals("multiple")){
                            // In the normal view multiple bookmarks use the slide thumbnail, the one
                            // that was signed, and show both icons.
                            cloudFrontUrl = _myUrlManager.findCloudFrontUrl(result.slideBookmark.thumbnailUrl);
                            studyItemHolder.videoIcon.setVisibility(View.VISIBLE);
                            studyItemHolder.slideIcon.setVisibility(View.VISIBLE);
                            // Show Both timestamps
                            String display = TextFormat.mediaDisplayTime(result.videoBookmark.timestamp);
                            // The description is the video time, a dash, then the one-based slide
                            // number, so slideNum 4 ends in Slide 5.
                            display += " - Slide " + (result.slideBookmark.slideNum + 1);
                            studyItemHolder.description.setText(display);
                        }
                    }
                }
                else{
                    // Rows without a type show no icons and a fixed text; cloudFrontUrl stays
                    // empty, so the placeholder loads.
                    studyItemHolder.slideIcon.setVisibility(View.GONE);
                    studyItemHolder.videoIcon.setVisibility(View.GONE);
                    studyItemHolder.description.setText("No Content");
                }

                // Fetch the relevant image thumbnail
                RequestOptions myOptions = new RequestOptions().error(R.drawable.no_preview);
                //Load the image, or badly fail and post the default
                if((cloudFrontUrl != null) && (!cloudFrontUrl.isEmpty())){
                    // An empty or null URL goes straight to the placeholder, while the error
                    // option covers a URL that fails to load.
                    Glide.with(_context)
                            .load(cloudFrontUrl)
                            .apply(myOptions)
                            .into(studyItemHolder.thumbnail);
                }
                else{
                    // Just assign a generic image if all else fails
                    Glide.with(_context)
                          .load(R.drawable.no_preview)
                          .into(studyItemHolder.thumbnail);
                }

                return view;
            }


        }

    // View Holder Objects
    static class StudyGuideItemViewHolder{
        /**
         * Holds a row's child views so getView skips repeated lookups; mPosition records the list
         * position the row was last bound to.
         */
        TextView description;
        TextView  displayText;
        ImageView thumbnail;
        ImageView videoIcon;
        ImageView slideIcon;
        int mPosition;
    }
}
