package com.pelrifen.echoupload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.uk.rushorm.core.RushSearch;

import com.bumptech.glide.Glide;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.model.db.RushTerm;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.alp.GetLessonsForSections;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *
 *         Lists the courses of the selected term. The terms are offered
 *         in the navigation drawer.
 *
 */
public class CourseListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    // DB objects
    private List<RushSection> _courseList = new ArrayList<>();
    private RushSection _selectedSection;

    // Objects needed for drop down select menu
    private Menu _termNavMenu;
    private int _totalTerms;
    private int _selectedTermIndex;

    // UI Objects needed
    private Context _courseListContext;
    private ListView _courseSelectList;
    private ProgressDialog _working;
    private LinearLayout _noCourseMessage;
    private ImageView schoolImage;

    private DialogWait _waitDialog;

    private SwipeRefreshLayout _swypeRefreshLayout;
    private boolean isRefreshing;

    private OnBackPressedCallback backPressedCallback;

    private CloudFrontManager _myUrlManager;
    private ApplicationContext _myGlobalContext;

    /**
     * Runs when CloudFrontManager finishes fetching URLs for the logo requested in onCreate. If no
     * CloudFront URL was found for the path, Glide is given the raw logo path instead.
     */
    private final Handler CloudFrontManagerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage) {
            try {
                String logoImageUri = _myUrlManager.findCloudFrontUrl(ApplicationContext.AlpInstitutionLogoUri);
                if (logoImageUri != null) {
                    Glide.with(_courseListContext).load(Uri.parse(logoImageUri)).into(schoolImage);
                } else {
                    Glide.with(_courseListContext).load(ApplicationContext.AlpInstitutionLogoUri).into(schoolImage);
                }
            } catch (Exception e) { ApplicationContext.ApiLogger.logString("Cloudfront Manager Handler Error: " + e.getMessage());}
            return true;
        }
    });

    /**
     * Both handlers are built on the thread that constructs the activity, the main thread, so
     * their callbacks may touch views.
     */
    private final Handler AlpLessonHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage) {
            // Only a 401 response leads to a prompt. Any other Echo360Exception just closes the
            // wait dialog, ends a refresh and leaves the list as it was.
            if (inputMessage.obj instanceof Echo360Exception) {
                if (_waitDialog != null) _waitDialog.destroyDialog();
                _swypeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
                if (((Echo360Exception)inputMessage.obj).getResponseCode() == 401) {
                    // Build confirm dialog for logging out
                    AlertDialog.Builder builder = DialogConfirm.create(_courseListContext, getString(R.string.CredExpired));
                    builder.setPositiveButton(R.string.changelog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if( dialog != null){
                                dialog.dismiss();
                            }

                            // Destroy account information data
                            _myGlobalContext.clearUserData();

                            // Send back to login dialog
                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(loginIntent).startActivities();
                            finish();
                        }

                    });
                    DialogConfirm.showDialog(builder, false);
                }
            } else {
                // _waitDialog is only created for a first, non-refresh load, so it is destroyed
                // only when no refresh is in progress.
                if (!isRefreshing) _waitDialog.destroyDialog();
                else {
                    _swypeRefreshLayout.setRefreshing(false);
                    isRefreshing = false;
                }

                // The adapter is rebuilt from _courseList as it is when the message arrives, which
                // is the list that was handed to GetLessonsForSections.
                if (_courseList.size() > 0) {
                    _noCourseMessage.setVisibility(View.GONE);
                    _courseSelectList.setAdapter(new CourseListAdapter(CourseListActivity.this,R.layout.list_course_row, _courseList));
                } else _noCourseMessage.setVisibility(View.VISIBLE);
            }
            return true;
        }
    });

    static class ListItemViewHolder {
        LinearLayout rootView;
        TextView textCourseName;
        TextView textHeaderItem;
        TextView textLastClass;
        String courseId;
        int mPosition;
    }

    /**
     *
     * List view adapter Custom adapter to allow deeper inflation for course
     * rows.
     *
     */
    private class CourseListAdapter extends ArrayAdapter<RushSection>
    {
        final List<RushSection> sectionList;

        public CourseListAdapter(Context context, int textViewResourceId,
                                 List<RushSection> sectionList)
        {
            super(context, textViewResourceId, sectionList);
            this.sectionList = sectionList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final View view;
            final ListItemViewHolder holder;
            RushSection rushSection = sectionList.get(position);

            // Rows are recycled, so every branch below must set the text and visibility of each
            // view. Otherwise a recycled row would keep the previous section's state.
            if (convertView == null) {
                // Inflate the custom row view
                view = getLayoutInflater().inflate(R.layout.list_course_row, parent, false);
                // Create new view holder object and assign the items:
                holder = new ListItemViewHolder();
                // Root element for hiding rows
                holder.rootView = view.findViewById(R.id.listCourseRoot);
                // Name of course
                holder.textCourseName = view.findViewById(R.id.listCourseName);
                // Header content of the list item which is swapped by anything
                // other than most recent
                holder.textHeaderItem = view.findViewById(R.id.listCourseLastHeader);
                // Last class header for determining the last created lesson
                holder.textLastClass = view.findViewById(R.id.listCourseLastName);

                // Assign to view
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ListItemViewHolder) view.getTag();
            }

            // Save the position
            holder.mPosition = position;

            // Save the course ID
            holder.courseId = rushSection.getId();

            // Show the course name and section number
            holder.textCourseName.setText(rushSection.course.name + "-" + rushSection.sectionNumber);

            // Variables we need for testing
            List<RushLesson> lessons = new ArrayList<>();

            // Check if they have lessons and if not, display no classes. They
            // can do something about this later.
            if (rushSection.lessons.size() > 0) {
                ApplicationContext.ApiLogger.logString("Checking classes for undated entries " +  holder.courseId + " for institution "
                                + ApplicationContext.AlpInstitutionName + " [" + ApplicationContext.AlpInstitutionId + "]");
                // Unscheduled lessons never count as the last class. If every lesson is
                // unscheduled, the row shows "Unknown" but stays enabled, because the section
                // still has lessons.
                for (RushLesson lesson : rushSection.lessons)
                    if (!lesson.isUnscheduled) lessons.add(lesson);

                String lastClassString, lastClassDate;

                if (lessons.size() > 0) {
                    // Sorted newest first, so index 0 is the most recent scheduled lesson.
                    Collections.sort(lessons, RushLesson.newestToOldest);
                    RushLesson firstLesson = lessons.get(0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

                    // A lesson with no start time shows only its name, or "Unnamed Class" if the
                    // name is null or empty.
                    if (firstLesson.startTime == null) {
                        if (firstLesson.name != null && !firstLesson.name.isEmpty())
                            lastClassDate = firstLesson.name;
                        else lastClassDate = "Unnamed Class";
                    } else {
                        // For example, a lesson named "Lecture 3" shows as "Monday, Mar 4 -
                        // Lecture 3". The day and month names follow the device locale.
                        if (firstLesson.name != null && !firstLesson.name.isEmpty())
                            lastClassDate = dateFormat.format(firstLesson.startTime) + " - " + firstLesson.name;
                        else lastClassDate = dateFormat.format(firstLesson.startTime);
                    }

                    lastClassString = lastClassDate  ;
                } else lastClassString = "Unknown";

                // Set layout for enabled
                holder.rootView.setBackgroundColor(getResources().getColor(R.color.courseRowEnabled));

                // Show the text and set message
                holder.textHeaderItem.setText(getString(R.string.list_course_row_last_header_text));
                holder.textHeaderItem.setVisibility(View.VISIBLE);
                holder.textLastClass.setVisibility(View.VISIBLE);
                holder.textLastClass.setText(lastClassString);
            } else {
                // Grey out row and hide the text
                holder.rootView.setBackgroundColor(getResources().getColor(R.color.courseRowDisabled));
                holder.textLastClass.setVisibility(View.GONE);
                holder.textHeaderItem.setText(getString(R.string.course_list_view_row_no_media));
                holder.textHeaderItem.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Created upon activity created for first time
     *
     * @param savedInstanceState saved state of the activity
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        //Set global context
        _myGlobalContext = (ApplicationContext) getApplicationContext();

        // Globals
        _courseListContext = this;
        _noCourseMessage = findViewById(R.id.selectCourseNotificationLayout);
        _swypeRefreshLayout = findViewById(R.id.selectCourseListRefresh);

        // Set course view title
        setTitle(getString(R.string.course_list_activity_default_title));

        // Top bar and nav bar creation
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        backPressedCallback = new OnBackPressedCallback(true /* default to enabled */) {
            @Override
            public void handleOnBackPressed() {
                // The callback disables itself before it dispatches again. If it stayed enabled,
                // the dispatcher would call it again instead of running the default back
                // behaviour.
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
                else {
                    // If the navigation drawer isn't open, hand back to the default back button behavior.
                    this.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        NavigationView navigationView = findViewById(R.id.course_view_nav_menu);
        navigationView.setNavigationItemSelectedListener(this);

        // Let's set those drop down options
        RushSearch termQuery = new RushSearch();
        List<RushTerm> terms = termQuery.find(RushTerm.class);

        // Stuff the course list on the startup.
        RushTerm selectedTerm = null;

        /// Build our Urls
        _myUrlManager = new CloudFrontManager(CloudFrontManagerHandler);

        // Lets sort the terms before we add them
        Collections.sort(terms);

        _termNavMenu = navigationView.getMenu();
        _totalTerms = terms.size();

        // Menu item ids: 0 terms, 1 upload, 2 about, 3 online help, 4 logout, 5 go online/offline
        if (terms.size() > 0) {
            int termIndex = 0;
            for (RushTerm term : terms) {
                if (selectedTerm == null)
                {
                    // The first sorted term is the default, and a later term whose id equals
                    // AlpActiveTerm overrides it. The index counts from the first term item added,
                    // so it stays valid only while the terms are added to the menu before any
                    // other item.
                    _selectedTermIndex = termIndex;
                    selectedTerm = term;
                }

                if ((!ApplicationContext.AlpActiveTerm.isEmpty()) && (ApplicationContext.AlpActiveTerm.equals(term.getId()))) {
                    _selectedTermIndex = termIndex;
                    selectedTerm = term;
                }

                // Term items get item id Menu.NONE, which is 0, so every term shares id 0 and
                // onNavigationItemSelected tells them apart by title only. Terms sit in group 1
                // and the fixed entries in group 2 with ids 1 to 5, so no fixed entry may use id
                // 0.
                _termNavMenu.add(1, Menu.NONE, Menu.NONE, term.name );
                termIndex++;
            }
        } else {
            // With no terms, one greyed, disabled placeholder item takes the term slot, and the
            // no-course message is shown below.
            MenuItem item = _termNavMenu.add(1, Menu.NONE, Menu.NONE, R.string.course_list_nav_no_terms );
            SpannableString s = new SpannableString(item.getTitle().toString());
            s.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
            item.setTitle(s);
            item.setEnabled(false);

        }

        // Upload, online help and logout appear only when online. Item 5 is always present, and
        // its label switches between going online and going offline.
        if (ApplicationContext.isOnline)
            _termNavMenu.add(2, 1, Menu.NONE, R.string.course_view_nav_menu_upload_text);
        _termNavMenu.add(2, 2, Menu.NONE, R.string.course_view_nav_menu_about_text);
        if (ApplicationContext.isOnline)
            _termNavMenu.add(2, 3, Menu.NONE, R.string.course_view_nav_menu_online_help);
        if (ApplicationContext.isOnline)
            _termNavMenu.add(2, 4, Menu.NONE, R.string.course_view_nav_menu_logout);
        if (!ApplicationContext.isOnline)
            _termNavMenu.add(2, 5, Menu.NONE, R.string.course_view_nav_menu_go_online);
        else _termNavMenu.add(2, 5, Menu.NONE, R.string.course_view_nav_menu_go_offline);

        // Inflated without a parent, then attached with addHeaderView once its fields and logo are
        // set.
        View headerView = LayoutInflater.from(this).inflate(R.layout.course_view_nav_header, null);

        TextView emailText = headerView.findViewById(R.id.course_view_nav_header_email);
        TextView nameText = headerView.findViewById(R.id.course_view_nav_header_school);
        schoolImage = headerView.findViewById(R.id.course_view_nav_header_image);

        emailText.setText(ApplicationContext.AlpUsername);
        nameText.setText(ApplicationContext.AlpInstitutionName);

        // Lets try and grab the image
        try {
            // An empty logo path, or the generic default logo path, uses the bundled
            // default_institution image. Otherwise the logo loads right away if the URL manager is
            // ready, or later through CloudFrontManagerHandler. Any exception also falls back to
            // the bundled image.
            if (!ApplicationContext.AlpInstitutionLogoUri.isEmpty() && !ApplicationContext.AlpInstitutionLogoUri.equals("/assets/images/echoLogoSquare.png")) {
                if (_myUrlManager.isInitialized()) {
                    String logoImageUri =_myUrlManager.findCloudFrontUrl(ApplicationContext.AlpInstitutionLogoUri);
                    Glide.with(_courseListContext).load(Uri.parse(logoImageUri)).into(schoolImage);
                } else _myUrlManager.getCloudFrontUrls(new String[]{ApplicationContext.AlpInstitutionLogoUri});
            } else Glide.with(this).load(R.drawable.default_institution).into(schoolImage);
        } catch (Exception imageError) {
            // Use a backup image if we can't load the logo
            Glide.with(this).load(R.drawable.default_institution).into(schoolImage);
        }

        navigationView.addHeaderView(headerView);


        // On drop down we need to change the course list contents
        _courseSelectList = findViewById(R.id.selectCourseList);

        // Let's setup an item click. Note that the sections will have the
        // lessons, but not the podcast feed
        _courseSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Store selection # to launch new activity
                _selectedSection =_courseList.get(position);

                // If lessons exist move into next page. Otherwise do nothing
                if (_selectedSection.lessons.size() > 0) {
                    Intent lessonListIntent = new Intent(CourseListActivity.this, LessonListActivity.class);
                    lessonListIntent.putExtra("sectionId", _selectedSection.getId());
                    lessonListIntent.putExtra("sectionName", _selectedSection.course.name + "-" + _selectedSection.sectionNumber);
                    startActivity(lessonListIntent);
                }
            }
        });

        // The drawer highlight is only set when a term was found, because _selectedTermIndex is
        // meaningless without terms.
        if (selectedTerm != null) {
            loadCourseList(selectedTerm, false);
            // Lets highlight the correct menu selection
            MenuItem selectedTermItem = _termNavMenu.getItem(_selectedTermIndex);
            selectedTermItem.setCheckable(true);
            selectedTermItem.setChecked(true);
        } else _noCourseMessage.setVisibility(View.VISIBLE);

        // Refresh using swype
        _swypeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before loading so AlpLessonHandler knows a swipe started this load.
                isRefreshing = true;

                RushSearch termQuery = new RushSearch();
                RushTerm selectedTerm = termQuery.whereId(ApplicationContext.AlpActiveTerm).findSingle(RushTerm.class);

                loadCourseList(selectedTerm, true);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // User data is saved on every pause, because the activity may not return to the
        // foreground.
        ApplicationContext.saveUserData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if data is expired. If so, have the user restart the activity and login again
        if (_myUrlManager.isInitialized()) {
            Date dateNow = new Date();
            // The data counts as expired from the DataExpires instant onward, since now equal to
            // it also triggers the prompt. The user is sent through SplashScreenActivity, and the
            // rebuilt task stack replaces this activity.
            if (dateNow.after(_myUrlManager.DataExpires) || dateNow.equals(_myUrlManager.DataExpires)) {
                AlertDialog.Builder errorBuilder = DialogConfirm.create(CourseListActivity.this, getString(R.string.activity_data_expired_message));
                errorBuilder.setPositiveButton(getString(R.string.generic_dialog_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) dialog.dismiss();
                        Analytics.sendAnalyticData("data_expired", "course_list", ApplicationContext.AlpInstitutionUserId);

                        Intent loginIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                        TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(loginIntent).startActivities();
                        finish();
                    }
                });
                DialogConfirm.showDialog(errorBuilder, false);
            }
        }
    }

    /**
     * Loads the next course list depending on the drop down box selection
     *
     *  @param termName the name of the term selected for course listing
     */
    private void loadCourseList(String termName) {
        // Look the term up by its name
        RushSearch termQuery = new RushSearch();
        List<RushTerm> terms = termQuery.whereEqual("name", termName).find(RushTerm.class);

        if (terms.size() > 0) loadCourseList(terms.get(0), false);
        else _noCourseMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the next course list depending on the drop down box selection
     *
     *  @param selectedTerm the term selected for course listing
     *  @param refresh whether the load comes from a swipe refresh
     */
    private void loadCourseList(RushTerm selectedTerm, boolean refresh) {
        // A missing term, such as on a refresh when AlpActiveTerm matches no stored term, shows
        // the no-course message, loads nothing and ends the refresh.
        if (selectedTerm == null) {
            _noCourseMessage.setVisibility(View.VISIBLE);
            if (refresh) {
                _swypeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
            }
            return;
        }

        // Save the active term
        ApplicationContext.AlpActiveTerm = selectedTerm.getId();

        RushSearch sectionQuery = new RushSearch();

        // Replace the existing sections with those of the term
        _courseList = sectionQuery.whereEqual("term", selectedTerm).find(RushSection.class);
        setTitle(selectedTerm.name.toUpperCase());
        Collections.sort(_courseList);

        // Find the classes for the sections
        if (ApplicationContext.isOnline) {
            // Send analytics update
            Analytics.sendAnalyticData("course_count",ApplicationContext.AlpInstitutionId,String.valueOf(_courseList.size()));
            // Load available classes from each section
            if (!refresh) {
                // Lessons are fetched once per term per process. The id is recorded before the
                // task is submitted, so switching back to the term shows the stored sections
                // without fetching again. Only a swipe refresh fetches a loaded term again.
                if (!ApplicationContext.TermsLoaded.contains(selectedTerm.getId())) {
                    ApplicationContext.TermsLoaded.add(selectedTerm.getId());
                    try {
                        _waitDialog = new DialogWait();
                        _waitDialog.createDialog(CourseListActivity.this, getString(R.string.course_list_wait_dialog_message));
                    } catch (Exception dialogError) {
                    }
                    ApplicationContext.submitRunnableTask(new GetLessonsForSections(this, AlpLessonHandler, _courseList));
                } else {
                    if (_courseList.size() > 0) {
                        _noCourseMessage.setVisibility(View.GONE);
                        _courseSelectList.setAdapter(new CourseListAdapter(this, R.layout.list_course_row, _courseList));
                    } else _noCourseMessage.setVisibility(View.VISIBLE);
                }
            } else ApplicationContext.submitRunnableTask(new GetLessonsForSections(this, AlpLessonHandler, _courseList));
        } else {
            // Offline nothing is fetched, so a refresh ends here.
            if (refresh) {
                _swypeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
            }
            if (_courseList.size() > 0) {
                _noCourseMessage.setVisibility(View.GONE);
                _courseSelectList.setAdapter(new CourseListAdapter(this, R.layout.list_course_row, _courseList));
            } else _noCourseMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears login data
     */
    private void clearLoginData() {
        // Create a progres dialog while we clear data
        createProgressDialog();

        // Clear the account information data from globals
        _myGlobalContext.clearUserData();

        // We can now dimiss the dialog
        _working.dismiss();

        // Send back to login dialog
        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        TaskStackBuilder.create(_myGlobalContext).addNextIntentWithParentStack(loginIntent).startActivities();
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog
     *
     */
    private void createProgressDialog() {
        // Create the temporary alert dialog there is no
        // on screen UI component to stuff the message.
        _working = new ProgressDialog(this);
        _working.setTitle(getString(R.string.activity_setting_wait_title));
        _working.setMessage(getString(R.string.activity_setting_wait_message));
        _working.setCancelable(false);
        _working.setIndeterminate(true);
        _working.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the toolbar with no options menu.
        // Navigation goes through the drawer only.
        return true;
    }

    /**
     * Start new activity intent
     *
     */
    private void startNewIntent(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    /**
     *
     * Popup dialog for about page
     *
     */
    private void createAboutPopup() {
        // Toggle full screen dim
        final Dialog dialog;
        dialog = new Dialog(this);
        TextView popupVersion;

        // Need this for dimming background
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_about_dialog); // This is our
        // layout object where
        // we
        // defined our
        // xml
        // layout
        dialog.show();
        // The dim flag and amount are applied to the window after show(). A dimAmount of 0.7
        // darkens what is behind the dialog to 70 percent.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);

        // Get version reference
        popupVersion = dialog.findViewById(R.id.aboutPopupTextVersion);
        popupVersion.setText(getString(R.string.popup_about_version) + ": "
                + _myGlobalContext.getAppVersion());

        // Privacy link
        TextView popupPrivacy;
        popupPrivacy = dialog.findViewById(R.id.aboutPopupTextPrivacy);
        popupPrivacy.setText(Html.fromHtml(
                "<a href=\"https://www.vendor.example/legal/privacy_policy\">" +
                        getString(R.string.popup_about_privacy_link) + "</a>"));
        popupPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // EULA Link
        TextView popupEULA;
        popupEULA = dialog.findViewById(R.id.aboutPopupTextEULA);
        popupEULA.setText(Html.fromHtml(
                "<a href=\"https://www.vendor.example/legal/eula\">" +
                        getString(R.string.popup_about_eula_link) + "</a>"));
        popupEULA.setMovementMethod(LinkMovementMethod.getInstance());

        // Terms Link
        TextView popupTerms;
        popupTerms = dialog.findViewById(R.id.aboutPopupTextTerms);
        popupTerms.setText(Html.fromHtml(
                "<a href=\"https://www.vendor.example/legal/terms_and_conditions\">" +
                        getString(R.string.popup_about_terms_link) + "</a>"));
        popupTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Button
        // Get cancel button reference
        Button buttonOk = dialog.findViewById(R.id.aboutPopupButtonOk);

        // Deal with on click event
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Nav clicks
     *
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            //Object with ID 0 should be terms drop down
            case 0:
                // The loop runs over the first _totalTerms menu items, which are the terms, and
                // checks only the one whose title matches. With no terms _totalTerms is 0, and the
                // disabled placeholder item is never touched.
                for (int menu=0; menu<_totalTerms; menu++) {
                    MenuItem termMenuItem = _termNavMenu.getItem(menu);
                    termMenuItem.setChecked(false);
                    termMenuItem.setCheckable(false);

                    // Set the correct one based on title
                    // selected
                    if (termMenuItem.getTitle().equals(item.getTitle())) {
                        termMenuItem.setCheckable(true);
                        termMenuItem.setChecked(true);
                    }
                }
                // The term is looked up again by its display name, so two terms with the same name
                // both resolve to the first match.
                loadCourseList(item.getTitle().toString());
                break;
            case 1:
                startNewIntent(SelectVideoActivity.class);
                break;
            case 3:
                launchBrowser("https://support.vendor.example");
                break;

            case 2:
                createAboutPopup();
                break;

            case 4:
                // Build confirm dialog for logging out
                AlertDialog.Builder builder = DialogConfirm.create(this, getString(R.string.activity_setting_logout_message));
                builder.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if( dialog != null) dialog.dismiss();
                        Analytics.sendAnalyticData("interaction", "Button_Click","User_Log_Out");
                        clearLoginData();
                    }
                });

                builder.setNegativeButton(getString(R.string.generic_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if( dialog != null) dialog.dismiss();
                    }
                });
                DialogConfirm.showDialog(builder, false);
                break;
            case 5:
                if (!ApplicationContext.isOnline) {
                    Analytics.sendAnalyticData("interaction", "Button_Click","Go_Online");
                    // Going online restarts from SplashScreenActivity in a cleared task, as going
                    // offline does, but without the offline flag.
                    Intent intent = new Intent(_courseListContext, SplashScreenActivity.class) ;
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Analytics.sendAnalyticData("interaction", "Button_Click","Go_Offline");
                    // Offline mode is set before the restart, and the splash screen also receives
                    // offlineFlag. The flags clear the whole task, so the user cannot go back to
                    // this list.
                    ApplicationContext.isOnline = false;
                    Intent intent = new Intent(_courseListContext, SplashScreenActivity.class) ;
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("offlineFlag", true);
                    startActivity(intent);
                }
                // Both branches finish this activity after starting the splash screen.
                finish();
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void launchBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

}
