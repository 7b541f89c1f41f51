/*
 * Drives the lesson list reached by tapping a course: its dated and undated tabs, row icons and
 * covers, refresh, reordering, the study-guide action, and what a tap does for lessons with only
 * video, only slides, both, or neither. Each test signs in, opens a section through section(),
 * which also takes the permission request the screen starts on opening, and then works on the
 * ListView inside each ViewPager page. Started activities are read from Robolectric's queue, which
 * removes what it returns, so the order of reads matters. The stored Rush records are checked
 * directly to confirm viewed flags and fetched slide decks.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.model.db.RushSlideDeck;

import co.uk.rushorm.core.RushSearch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

    /**
     * Lets asynchronous work started by a test finish before the next test begins, so late
     * callbacks do not land in the following test's database or screens.
     */
    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }

    /** Signs the student in and opens the biology section from the course list. */
    private static LessonListActivity biology() throws Exception {
        return biology(AppDriver.signedIn(null));
    }

    /**
     * The biology section is expected to show three scheduled lessons on the first tab.
     */
    private static LessonListActivity biology(CourseListActivity courses) {
        return section(courses, "Introduction to Biology-01", 3);
    }

    /** Taps the course row NAME and returns its lesson list once it shows its ROWS scheduled lessons. */
    private static LessonListActivity section(CourseListActivity courses, String name, int rows) {
        ListView list = courses.findViewById(R.id.selectCourseList);
        View row = CourseListTest.row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        LessonListActivity lessons = (LessonListActivity) AppDriver.next(courses);
        // Opening the lesson list first starts a runtime-permission request. Reading it here both
        // checks that and removes it from the queue, so later reads see the lesson's own intents.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(lessons).getNextStartedActivity().getAction());
        ListView scheduled = page(lessons, 0);
        // Rows load asynchronously. Waiting for the exact count keeps getChildAt lookups from
        // running on a half-filled list.
        AppDriver.idleUntil(() -> scheduled.getChildCount() == rows);
        return lessons;
    }

    /** Waits for the activity to start another one, and returns its intent. */
    private static Intent started(LessonListActivity from) {
        // A one-slot array lets the lambda store the intent it polled. Each poll pops the queue,
        // so the intent must be kept the moment it appears rather than read again afterwards.
        Intent[] started = new Intent[1];
        AppDriver.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private static ListView page(LessonListActivity lessons, int index) {
        // Relies on the fragment manager listing the pager's fragments in tab order, with index 0
        // for dated lessons and 1 for undated ones. The fragment's view must already exist.
        return lessons.getSupportFragmentManager().getFragments().get(index).getView().findViewById(R.id.selectLessonList);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.list_lesson_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        ImageView image = row.findViewById(id);
        // Returns 0 for a hidden icon and otherwise the resource id the drawable came from. That
        // lets one assertEquals check both that an icon is shown and which state it shows.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    private static void tap(ListView list, String name) {
        View row = row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static void assertOpens(Class<?> screen, String lessonId, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(lessonId, started.getStringExtra("lessonId"));
        assertEquals("section-bio-01", started.getStringExtra("sectionId"));
    }

    @Test
    public void lessonListShowsBothTabsWithDatesNamesMarksAndCovers() throws Exception {
        LessonListActivity lessons = biology();
        ListView scheduled = page(lessons, 0);

        TabLayout tabs = lessons.findViewById(R.id.lessonSelectTabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals(lessons.getString(R.string.LessonListActivityDated), tabs.getTabAt(0).getText().toString());
        assertEquals(lessons.getString(R.string.LessonListActivityUnDated), tabs.getTabAt(1).getText().toString());

        // Dated rows are expected newest first, so the latest lesson sits at position 0 before any
        // reordering.
        View genetics = scheduled.getChildAt(0);
        assertEquals("Wednesday, Sep 16", text(genetics, R.id.list_lesson_date));
        assertEquals("Week 3: Genetics", text(genetics, R.id.list_lesson_name));
        assertEquals(R.drawable.ec_video_unwatched, icon(genetics, R.id.list_lesson_play_image));
        assertEquals(R.drawable.ec_presentation_unwatched, icon(genetics, R.id.list_lesson_slidedeck_image));
        // A lesson without slides hides the slide icon, and a lesson without video hides the play
        // icon.
        assertEquals(0, icon(row(scheduled, "Week 1: Cells and Membranes"), R.id.list_lesson_slidedeck_image));
        assertEquals(0, icon(row(scheduled, "Week 2: Photosynthesis"), R.id.list_lesson_play_image));
        ImageView cover = genetics.findViewById(R.id.list_lesson_coverimage);
        // The cover starts as the no-preview placeholder and counts as loaded only once it is
        // replaced.
        AppDriver.idleUntil(() -> cover.getDrawable() != null && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.no_preview);

        ((ViewPager) lessons.findViewById(R.id.lessonSelectViewpager)).setCurrentItem(1);
        ListView unscheduled = page(lessons, 1);
        AppDriver.idleUntil(() -> unscheduled.getChildCount() == 1);
        View review = unscheduled.getChildAt(0);
        assertEquals(lessons.getString(R.string.activity_lesson_list_no_date), text(review, R.id.list_lesson_date));
        assertEquals("Exam Review (recorded)", text(review, R.id.list_lesson_name));
    }

    @Test
    public void swipeRefreshReloadsTheSectionsLessons() throws Exception {
        LessonListActivity lessons = biology();
        RushSection bio = new RushSearch().whereId("section-bio-01").findSingle(RushSection.class);
        // Deletes the video lesson from local storage. A refresh that reloads from the server
        // brings it back as the oldest of the three, so at position 2 under newest-first order.
        bio.lessons.removeIf(l -> l.getId().equals("lesson-video"));
        bio.save();

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(lessons, 0).getParent();
        CourseListTest.swipe(refresh);
        AppDriver.idleUntil(() -> !refresh.isRefreshing());

        ListView scheduled = page(lessons, 0);
        AppDriver.idleUntil(() -> scheduled.getChildCount() == 3);
        assertEquals("Week 1: Cells and Membranes", text(scheduled.getChildAt(2), R.id.list_lesson_name));
    }

    @Test
    public void reorderShowsTheOldestLessonFirst() throws Exception {
        LessonListActivity lessons = biology();

        // The reorder action flips the dated list to oldest first. The wait checks both the count
        // and the first row, because the reversal may arrive after the rows are already on screen.
        assertTrue(shadowOf(lessons).clickMenuItem(R.id.action_lesson_list_reorder));

        ListView scheduled = page(lessons, 0);
        AppDriver.idleUntil(() -> scheduled.getChildCount() == 3
                && "Week 1: Cells and Membranes".equals(text(scheduled.getChildAt(0), R.id.list_lesson_name)));
        assertEquals("Week 3: Genetics", text(scheduled.getChildAt(2), R.id.list_lesson_name));
    }

    @Test
    public void reorderAfterARotationSortsTheListShown() throws Exception {
        // The activity is recreated as on a rotation. The list is fetched again from the new
        // instance, and the test confirms the reorder acts on the list now shown rather than on
        // the one from before the rotation.
        LessonListActivity lessons = (LessonListActivity) AppDriver.recreate(biology());
        ListView scheduled = page(lessons, 0);
        AppDriver.idleUntil(() -> scheduled.getChildCount() == 3);

        assertTrue(shadowOf(lessons).clickMenuItem(R.id.action_lesson_list_reorder));

        AppDriver.idleUntil(() -> scheduled.getChildCount() == 3
                && "Week 1: Cells and Membranes".equals(text(scheduled.getChildAt(0), R.id.list_lesson_name)));
    }

    @Test
    public void studentOnlineOpensTheSectionStudyGuide() throws Exception {
        LessonListActivity lessons = biology();

        Toolbar toolbar = lessons.findViewById(R.id.lessonSelectToolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_lesson_list_study_guide).isVisible());
        // Besides the section id, the study-guide intent names its caller, and that value is
        // asserted too.
        assertTrue(shadowOf(lessons).clickMenuItem(R.id.action_lesson_list_study_guide));

        Intent guide = shadowOf(lessons).getNextStartedActivity();
        assertEquals(StudyGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("section-bio-01", guide.getStringExtra("sectionId"));
        assertEquals("LessonListActivity", guide.getStringExtra("caller"));
    }

    @Test
    public void videoOnlyLessonOpensTheVideoAndIsMarkedWatched() throws Exception {
        LessonListActivity lessons = biology();
        ListView scheduled = page(lessons, 0);

        tap(scheduled, "Week 1: Cells and Membranes");

        // A video-only lesson starts the player synchronously, with no need to wait, and saves the
        // lesson as video-viewed in the database.
        assertOpens(VideoViewActivity.class, "lesson-video", shadowOf(lessons).getNextStartedActivity());
        assertTrue(new RushSearch().whereId("lesson-video").findSingle(RushLesson.class).isVideoViewed);
    }

    @Test
    public void slidesOnlyLessonFetchesAndStoresTheDeckThenOpensTheGrid() throws Exception {
        LessonListActivity lessons = biology();

        tap(page(lessons, 0), "Week 2: Photosynthesis");

        // A slides-only lesson first downloads its deck, so the grid starts later and started()
        // waits for it. The deck, with its four slides, and the lesson's slide-viewed flag are
        // then checked in storage.
        assertOpens(SlideDeckGridActivity.class, "lesson-slides", started(lessons));
        RushSlideDeck deck = new RushSearch().whereId("deck-photosynthesis").findSingle(RushSlideDeck.class);
        assertEquals(4, deck.slides.size());
        assertTrue(new RushSearch().whereId("lesson-slides").findSingle(RushLesson.class).isSlideDeckViewed);
    }

    @Test
    public void slideDeckThatCannotBeFetchedClosesTheWaitDialog() throws Exception {
        LessonListActivity lessons = biology();

        AppDriver.serverUnreachable(() -> {
            tap(page(lessons, 0), "Week 2: Photosynthesis");
            // With the server unreachable, the deck fetch fails. The wait dialog must still close,
            // and no activity is started.
            AppDriver.waitDialogCloses();
        });
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }

    @Test
    public void lessonWithBothOffersTheChoice() throws Exception {
        LessonListActivity lessons = biology();

        tap(page(lessons, 0), "Week 3: Genetics");
        AlertDialog choice = CourseListTest.dialogSaying(lessons.getString(R.string.activity_lesson_list_alert_option_message));
        // On the choice dialog for a lesson with both kinds of media, the negative button opens
        // the video.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertOpens(VideoViewActivity.class, "lesson-both", started(lessons));
    }

    @Test
    public void lessonWithNothingPublishedShowsTheNoMediaMessage() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        // The lesson with nothing published belongs to the other term's section, which has two
        // scheduled lessons. The term is switched first, and the list is waited on until that
        // section's row appears.
        CourseListTest.drawer(courses, "Fall 2025");
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(courses).contains("World History-02"));
        LessonListActivity lessons = section(courses, "World History-02", 2);

        tap(page(lessons, 0), "The Republic");

        // A lesson with nothing published shows a toast instead of opening any screen.
        assertEquals(lessons.getString(R.string.activity_lesson_list_no_media_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }
}
