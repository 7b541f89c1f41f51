/*
 * Drives the signed-in course list screen through Robolectric: the navigation drawer's terms and
 * header, the course rows, pull-to-refresh, the about, help and log-out entries, and switching
 * offline and back online. Every test starts from AppDriver.signedIn, then acts on real views or
 * through the static helpers here, which LessonListTest also reuses. The tests share process-wide
 * state (the static ApplicationContext token and isOnline flag, and the local Rush database), so
 * the @After method puts the online flag back and lets pending work settle before the next test
 * runs.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.pelrifen.echoupload.model.db.RushSection;

import co.uk.rushorm.core.RushSearch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CourseListTest {

    /** Picks the drawer entry with this title, as a tap on it would. */
    static void drawer(CourseListActivity courses, String title) {
        // The drawer is looked up on each call rather than kept, because the activity may rebuild
        // its menu when the term list loads.
        NavigationView nav = courses.findViewById(R.id.course_view_nav_menu);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches the whole visible title exactly. The first matching entry wins, and no match
            // fails the test at once rather than leaving it to time out later.
            if (title.equals(item.getTitle().toString())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Pulls the swipe-refresh layout down, as the user's swipe does. */
    static void swipe(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, and setRefreshing(true)
        // alone only shows the spinner without calling onRefresh. Reading the private field
        // therefore reproduces both halves of a real swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set before onRefresh runs, so tests that later wait for isRefreshing() to
        // turn false see the activity clear it, not a spinner that never started.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Only scans the children the ListView has laid out, so a course scrolled out of view is
     * reported as missing. Rows are matched on the exact course-name text.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.listCourseName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Polls until the latest alert dialog carries exactly this message, so an older dialog still
     * on record or a dialog posted later by a background callback is handled the same way. It
     * returns the live dialog so the caller can press its buttons.
     */
    static AlertDialog dialogSaying(String message) {
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawerListsTermsAndEachTermItsCourses() throws Exception {
        // The first drawer entry is expected to be the newest term and to start out checked, and
        // its courses fill the list.
        CourseListActivity courses = AppDriver.signedIn(null);
        NavigationView nav = courses.findViewById(R.id.course_view_nav_menu);
        ListView list = courses.findViewById(R.id.selectCourseList);

        assertEquals("Fall 2026", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("Fall 2025", nav.getMenu().getItem(1).getTitle().toString());
        assertTrue(nav.getMenu().getItem(0).isChecked());
        View bio = row(list, "Introduction to Biology-01");
        assertEquals("Wednesday, Sep 16 - Genetics", ((TextView) bio.findViewById(R.id.listCourseLastName)).getText().toString());
        View chem = row(list, "General Chemistry-01");
        // A course with no lessons is drawn with the disabled row colour and hides its last-lesson
        // line. That same row is the one tapping ignores in
        // tappingACourseWithLessonsOpensItsLessons.
        assertEquals(courses.getColor(R.color.courseRowDisabled), ((ColorDrawable) chem.getBackground()).getColor());
        assertEquals(View.GONE, chem.findViewById(R.id.listCourseLastName).getVisibility());

        View header = nav.getHeaderView(0);
        assertEquals("student@lecture.example", ((TextView) header.findViewById(R.id.course_view_nav_header_email)).getText().toString());
        assertEquals("Pelrifen University", ((TextView) header.findViewById(R.id.course_view_nav_header_school)).getText().toString());
        ImageView logo = header.findViewById(R.id.course_view_nav_header_image);
        // The institution logo starts as the bundled default and is replaced only once it has
        // loaded, so the test waits for a drawable that came from some other resource.
        AppDriver.idleUntil(() -> logo.getDrawable() != null
                && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.default_institution);

        // Choosing the other term reloads the list asynchronously. The wait confirms that term's
        // course appears, and the checks that follow show the first term's course is gone and the
        // check mark has moved.
        drawer(courses, "Fall 2025");
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(courses).contains("World History-02"));
        assertTrue(AppDriver.visibleTexts(courses).contains("Tuesday, Oct 7 - Ancient Rome"));
        assertFalse(AppDriver.visibleTexts(courses).contains("Introduction to Biology-01"));
        assertTrue(nav.getMenu().getItem(1).isChecked());
    }

    @Test
    public void swipeRefreshReloadsTheTermsLessons() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        // Removes a lesson from the locally stored section only. If the swipe merely redrew from
        // the database, that lesson's title would vanish from the row and from storage.
        RushSection bio = new RushSearch().whereId("section-bio-01").findSingle(RushSection.class);
        bio.lessons.removeIf(l -> l.getId().equals("lesson-both"));
        bio.save();

        SwipeRefreshLayout refresh = courses.findViewById(R.id.selectCourseListRefresh);
        swipe(refresh);
        AppDriver.idleUntil(() -> !refresh.isRefreshing());

        assertTrue(AppDriver.visibleTexts(courses).contains("Wednesday, Sep 16 - Genetics"));
        // Asserts the lesson is back in the stored section, so the refresh rewrote the database
        // from the server's answer.
        assertTrue(new RushSearch().whereId("section-bio-01").findSingle(RushSection.class).lessons.stream()
                .anyMatch(l -> l.getId().equals("lesson-both")));
    }

    @Test
    public void refreshThatCannotReachTheServerStopsSpinning() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        SwipeRefreshLayout refresh = courses.findViewById(R.id.selectCourseListRefresh);

        // The spinner must still clear when the request fails, and the list already on screen
        // stays in place.
        AppDriver.serverUnreachable(() -> {
            swipe(refresh);
            AppDriver.idleUntil(() -> !refresh.isRefreshing());
        });
        assertTrue(AppDriver.visibleTexts(courses).contains("Introduction to Biology-01"));
    }

    @Test
    public void unknownTokenOnRefreshLeadsToSignIn() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        // Replaces the saved token with one the server side of these tests rejects, so the next
        // refresh gets a credential failure.
        ApplicationContext.setAccessToken("token-revoked");

        swipe(courses.findViewById(R.id.selectCourseListRefresh));
        // Only after the expired-credentials dialog is confirmed does the app sign out. It then
        // clears the token and every stored section and moves on to the login screen.
        dialogSaying(courses.getString(R.string.CredExpired)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class, AppDriver.next(courses).getClass());
        assertEquals("", ApplicationContext.getAccessToken());
        assertTrue(new RushSearch().find(RushSection.class).isEmpty());
    }

    @Test
    public void tappingACourseWithLessonsOpensItsLessons() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        ListView list = courses.findViewById(R.id.selectCourseList);

        View chem = row(list, "General Chemistry-01"), bio = row(list, "Introduction to Biology-01");

        // A click on the course with no lessons must start nothing. Asserting null also empties
        // the started-activity queue, so the next read sees only the intent from the biology row.
        list.performItemClick(chem, list.getPositionForView(chem), 0);
        assertNull(shadowOf(courses).getNextStartedActivity());
        list.performItemClick(bio, list.getPositionForView(bio), 0);

        Intent started = shadowOf(courses).getNextStartedActivity();
        assertEquals(LessonListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("section-bio-01", started.getStringExtra("sectionId"));
        assertEquals("Introduction to Biology-01", started.getStringExtra("sectionName"));
    }

    @Test
    public void aboutShowsTheVersionAndTheLegalLinks() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);

        drawer(courses, courses.getString(R.string.course_view_nav_menu_about_text));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The version label is the localised prefix, a colon and space, then the app's version
        // name.
        assertEquals(courses.getString(R.string.popup_about_version) + ": 1.0",
                ((TextView) about.findViewById(R.id.aboutPopupTextVersion)).getText().toString());
        assertEquals("https://www.vendor.example/legal/privacy_policy", link(about, R.id.aboutPopupTextPrivacy));
        assertEquals("https://www.vendor.example/legal/eula", link(about, R.id.aboutPopupTextEULA));
        assertEquals("https://www.vendor.example/legal/terms_and_conditions", link(about, R.id.aboutPopupTextTerms));

        about.findViewById(R.id.aboutPopupButtonOk).performClick();
        assertFalse(about.isShowing());
    }

    /**
     * Returns the target of the first URLSpan in the view's text. It assumes the text is Spanned
     * and holds at least one link, which is how the about dialog is expected to present each legal
     * page.
     */
    private static String link(Dialog dialog, int id) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(id)).getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void onlineHelpOpensTheBrowser() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);

        // The help entry hands off to whatever handles an ACTION_VIEW of the support address,
        // rather than opening a screen of the app.
        drawer(courses, courses.getString(R.string.course_view_nav_menu_online_help));

        Intent browser = shadowOf(courses).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.vendor.example", browser.getDataString());
    }

    @Test
    public void logOutClearsLocalDataAndShowsSignIn() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);

        drawer(courses, courses.getString(R.string.course_view_nav_menu_logout));
        // Log-out asks first. The confirm button's text colour is asserted so that a styling
        // change to this dialog is caught.
        Button ok = dialogSaying(courses.getString(R.string.activity_setting_logout_message)).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(courses.getColor(R.color.colorPrimary), ok.getCurrentTextColor());
        ok.performClick();

        assertEquals(LoginActivity.class, AppDriver.next(courses).getClass());
        // Besides opening login, log-out finishes the course list so that back cannot return to
        // it. It also clears the same token and stored sections as the expired-credentials path.
        assertTrue(courses.isFinishing());
        assertEquals("", ApplicationContext.getAccessToken());
        assertTrue(new RushSearch().find(RushSection.class).isEmpty());
    }

    @After
    public void backOnline() throws Exception {
        // goOfflineAndBackOnline flips this static flag. Without this reset, a failure partway
        // through would leave later tests in this class running offline.
        ApplicationContext.isOnline = true;
        AppDriver.settle();
    }

    @Test
    public void goOfflineAndBackOnline() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);

        // Going offline restarts the screen with offlineFlag set. The intent is started by hand,
        // and the activity it leads to is taken as the new course list.
        drawer(courses, courses.getString(R.string.course_view_nav_menu_go_offline));
        Intent restart = shadowOf(courses).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("offlineFlag", false));
        CourseListActivity offline = AppDriver.courseList(AppDriver.next(AppDriver.start(restart)));
        assertFalse(ApplicationContext.isOnline);
        assertTrue(AppDriver.visibleTexts(offline).contains("Introduction to Biology-01"));
        NavigationView nav = offline.findViewById(R.id.course_view_nav_menu);
        // The menu item with id 4 is absent while offline, and a swipe ends with no spinner left
        // running, since no request is made.
        assertNull(nav.getMenu().findItem(4));
        SwipeRefreshLayout refresh = offline.findViewById(R.id.selectCourseListRefresh);
        swipe(refresh);
        assertFalse(refresh.isRefreshing());

        drawer(offline, offline.getString(R.string.course_view_nav_menu_go_online));
        Intent online = shadowOf(offline).getNextStartedActivity();
        // Going back online starts the screen without the offline extra. That sets isOnline back
        // to true and restores item 4.
        assertFalse(online.hasExtra("offlineFlag"));
        CourseListActivity back = AppDriver.courseList(AppDriver.next(AppDriver.start(online)));
        assertTrue(ApplicationContext.isOnline);
        assertNotNull(((NavigationView) back.findViewById(R.id.course_view_nav_menu)).getMenu().findItem(4));
    }
}
