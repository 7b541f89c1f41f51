package com.pelrifen.echoupload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushSearch;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.echoupload.fragments.LessonListFragment;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.utils.PermissionUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Shows a section's lessons in up to two tabs, dated and undated, built from the section's lessons
 * in the local database.
 */
public class LessonListActivity extends AppCompatActivity
{
    private final static String TAG = "LessonListActivity";

    private ApplicationContext _myGlobalContext;

    /**
     * Set only in loadLessonList and only ever switched to true. Together these decide which tabs
     * exist.
     */
    private boolean _hasUnscheduledLessons = false;
    private boolean _hasScheduledLessons = false;
    private String _sectionId;
    private RushSection _sectionOwner;

    private ActionBar _actionBar;
    private TabLayout _tabLayout;
    private ViewPager _viewPager;
    private TabsPagerAdapter _tabsPagerAdapter;

    /**
     * Stops onResume from rebuilding the tabs. After the first load it only refreshes the visible
     * list.
     */
    private boolean _hasLoaded = false;

    private View mLayout;

    private Activity lessonContext;

    // add permission request code for storage
    private static final int REQUEST_STORAGE = 1;

    // permissions for storage
    private static final String[] PERMISSIONS_STORAGE = PermissionUtil.storagePermissionsForBuild();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_list);

        // add view for permission check
        mLayout = findViewById(R.id.lessonSelectRoot);

        // Set global context
        _myGlobalContext = (ApplicationContext)getApplicationContext();

        // Parse provided parameters
        Intent intent = getIntent();
        // This is the database id of the section, and every fragment gets it. A missing extra
        // gives null, so no section is found.
        _sectionId = intent.getStringExtra("sectionId");
        String sectionName = intent.getStringExtra("sectionName");

        lessonContext = this;

        // Change the Title of the Activity
        this.setTitle(sectionName);

        // Configure Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.lessonSelectToolbar);
        setSupportActionBar(toolbar);

        _tabLayout = (TabLayout) findViewById(R.id.lessonSelectTabs);

        // Configure the action bar.
        _actionBar = getSupportActionBar();
        if (_actionBar != null)
        {
            _actionBar.setHomeButtonEnabled(true);
            _actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Storage permission has not been granted.
        if (PermissionUtil.storagePermissionsNotGranted(this, PERMISSIONS_STORAGE)) {
            // The lesson list loads whether or not this is granted. The permission result is only
            // logged.
            requestStoragePermissions();
        } else {
            // Storage permissions are available
            ApplicationContext.ApiLogger.logString("Storage Already Granted");
        }
    }

    @Override
    protected void onPause()
    {
        // User data is saved on every pause, before another activity takes over.
        super.onPause();
        // Save any changes
        ApplicationContext.saveUserData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Load Section Information.
        if(!_hasLoaded)
        {
            // Load Tabs and Initialize Lesson List fragments.
            loadLessonList();
            _hasLoaded = true;
        }
        else
        {
            // If the section had no lessons, the pager and adapter were never created. The
            // resulting exception is ignored, so resume then does nothing.
            try
            {
                int itemIndex = _viewPager.getCurrentItem();
                // The cast holds because every page added in loadLessonList is a
                // LessonListFragment.
                LessonListFragment fragment = (LessonListFragment) _tabsPagerAdapter.instantiateItem(_viewPager, itemIndex);
                fragment.refreshView();
            }
            catch(Exception ignored){}
        }
    }


    // Populate the Lesson Tabs and Lesson List fragments.
    private void loadLessonList()
    {
        // Null when no section has this id. The tabs are then hidden and no pager is set up.
        _sectionOwner =new RushSearch().whereId(_sectionId).findSingle(RushSection.class);
        if(_sectionOwner != null && _sectionOwner.lessons != null)
        {
            _tabLayout.setVisibility(View.VISIBLE);
            // Check sort requirements for lesson list.
            for (final RushLesson lessonItem: _sectionOwner.lessons)
            {
                if (lessonItem.isUnscheduled)
                    _hasUnscheduledLessons = true;
                else
                    _hasScheduledLessons = true;
            }

            // Prepare Fragments and Titles
            List<Fragment> fragments = new Vector<>();
            ArrayList<String> titles = new ArrayList<>();

            // Titles and fragments are added in pairs, so the same index gives a page and its
            // title. The tab strip is shown only when there are two pages. An empty lesson list
            // matches none of these branches and leaves the pager with zero pages.
            if (_hasUnscheduledLessons && _hasScheduledLessons)
            {
                // Both Scheduled and Unscheduled Lessons exist, create both tabs for LessonList.
                _actionBar.setElevation(0);
                titles.add(getString(R.string.LessonListActivityDated));
                fragments.add(LessonListFragment.newInstance(_sectionId, "scheduled"));
                titles.add(getString(R.string.LessonListActivityUnDated));
                fragments.add(LessonListFragment.newInstance(_sectionId, "unscheduled"));
                _tabLayout.setVisibility(View.VISIBLE);
            }
            else if (_hasScheduledLessons && !_hasUnscheduledLessons)
            {
                // Only Scheduled Lessons exist, create one tab
                titles.add(getString(R.string.LessonListActivityDated));
                fragments.add(LessonListFragment.newInstance(_sectionId, "scheduled"));
                _tabLayout.setVisibility(View.GONE);
            }
            else if (!_hasScheduledLessons && _hasUnscheduledLessons)
            {
                // Only Unscheduled Lessons exist, create one tab.
                titles.add(getString(R.string.LessonListActivityUnDated));
                fragments.add(LessonListFragment.newInstance(_sectionId, "unscheduled"));
                _tabLayout.setVisibility(View.GONE);
            }

            // Configure the Pager Adapter
            _tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments, titles);

            // Set the Adapter.
            _viewPager = (ViewPager) findViewById(R.id.lessonSelectViewpager);
            _viewPager.setAdapter(_tabsPagerAdapter);
        }
        else
        {
            _tabLayout.setVisibility(View.GONE);
        }
    }

    // add permission logic for storage
    private void requestStoragePermissions() {
        // When a rationale is due, the snackbar stays until OK is pressed, and only then is
        // permission asked again.
        if (PermissionUtil.shouldShowStorageRationale(this, PERMISSIONS_STORAGE)) {
            // explain the request before asking again
            Snackbar.make(mLayout, getString(R.string.permission_storage_rationale2),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.generic_dialog_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(LessonListActivity.this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled here. The outcome is logged and nothing else
        // changes.
        if (requestCode == REQUEST_STORAGE) {
            // Received response from storage permission request
            ApplicationContext.ApiLogger.logString("Received response for storage permissions request.");

            if (PermissionUtil.verifyPermissions(grantResults)) {
                ApplicationContext.ApiLogger.logString("Storage permissions were granted.");

            } else {
                ApplicationContext.ApiLogger.logString("Storage permissions were NOT granted.");
            }
        }  else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Adapter for interacting with Fragments in the Tabed ViewPager.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Fragments and titles must have the same length and order. getCount follows the fragment
         * list, so a missing title throws in getPageTitle.
         */
        private final List<Fragment> _fragments;
        private final ArrayList<String> _titles;
        public TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments, ArrayList<String> titles)
        {
            super(fm);
            _fragments = fragments;
            _titles = titles;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the prebuilt instance. The pager asks for it only when its fragment manager
            // holds no page for the position, so onResume and the reorder action go through
            // instantiateItem, which returns the page that is shown, also after a recreate.
            return _fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return _fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return _titles.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lesson_list_menu, menu);

        // Visibility is set when the menu is created. A later change in online state shows only
        // after the menu is rebuilt.
        MenuItem studyGuide = menu.findItem(R.id.action_lesson_list_study_guide);

        // Only show Study Guide if the user is actually a student.
        if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student))
        {
            if (ApplicationContext.isOnline)
            {
                studyGuide.setVisible(true);
            }
            else
            {
                studyGuide.setVisible(false);
            }
        }
        else
        {
            // If not a student; don't show study guide.
            studyGuide.setVisible(false);

        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this activity and returns to whatever opened it, rather than starting
                // a parent activity.
                finish();
                return true;
            case R.id.action_lesson_list_reorder:
            {
                // Sorting applies only to the visible tab. With no pager the exception is ignored
                // and the item still counts as handled.
                try
                {
                    int itemIndex = _viewPager.getCurrentItem();
                    LessonListFragment fragment = (LessonListFragment) _tabsPagerAdapter.instantiateItem(_viewPager, itemIndex);
                    fragment.changeSort();
                }
                catch(Exception ignored){}
                return true;
            }
            case R.id.action_lesson_list_study_guide:
            {
                Intent studyGuideIntent = new Intent(this, StudyGuideActivity.class);
                studyGuideIntent.putExtra("sectionId", _sectionId);
                // The extra keys must match what StudyGuideActivity reads.
                studyGuideIntent.putExtra("caller", "LessonListActivity");
                startActivity(studyGuideIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
