/*
 * Exercises the slide deck grid and the single-slide view, as a student and as an instructor,
 * under Robolectric. It also supplies static navigation and lookup helpers that StudyGuideTest
 * calls. The helpers chain: grid signs in, taps the biology course and then a lesson, accepts the
 * slides option if that dialog shows, and waits until every adapter item has a laid-out cell;
 * slideView then taps a cell and waits for the pager. Server-side effects are checked by fetching
 * the stub server's whole JSON state from its _stub/state endpoint. Waits are written as
 * conditions passed to AppDriver.idleUntil.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrifen.echoupload.adapters.SlideShowAdapter;
import com.pelrifen.echoupload.fragments.ImageViewFragment;
import com.pelrifen.echoupload.fragments.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SlideDeckTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }

    // ---------------------------------------------------------------- helpers (also used by StudyGuideTest)

    /** Taps the row showing TEXT in LIST once it is there. */
    static void tapRow(ListView list, String text) {
        // The list may fill later, so this first waits for a visible row showing TEXT. It then
        // looks the row up again, because the wait only reports whether the condition holds.
        AppDriver.idleUntil(() -> rowOf(list, text) >= 0);
        int pos = rowOf(list, text);
        // getChildAt takes an index among the attached child views, so the adapter position is
        // shifted by the first visible position; for example, position 7 with first visible
        // position 5 is child 2.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    /**
     * Returns the adapter position of the first attached row whose visible texts include TEXT
     * exactly, or -1. Only rows currently laid out are searched, so a row scrolled out of view is
     * not found.
     */
    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /**
     * Collects the texts of every visible TextView under V, depth first in child order. An
     * invisible or gone view hides its whole subtree, and a view that is both a TextView and a
     * ViewGroup adds its own text before its children's.
     */
    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Waits for FROM to start an activity of the app (skipping permission requests) and starts it. */
    static Activity nextScreen(Activity from) {
        // A one-element array lets the lambda keep the intent it polled, because captured locals
        // must be effectively final.
        Intent[] in = new Intent[1];
        // Each getNextStartedActivity call consumes one recorded intent. An intent without a
        // component, such as a permission request, is therefore dropped, and polling moves on to
        // the next one.
        AppDriver.idleUntil(() -> (in[0] = shadowOf(from).getNextStartedActivity()) != null && in[0].getComponent() != null);
        return AppDriver.start(in[0]);
    }

    /** Signs USER in and opens the biology lesson list. */
    static Activity lessonList(String user) throws Exception {
        // Signs in as USER, taps the biology section in the course list and returns the activity
        // started from it.
        CourseListActivity courses = AppDriver.signedIn(user);
        tapRow(courses.findViewById(R.id.selectCourseList), "Introduction to Biology-01");
        return AppDriver.next(courses);
    }

    /** Signs USER in, taps the lesson LESSON in the lesson list (choosing slides if asked) and waits for the grid. */
    static SlideDeckGridActivity grid(String user, String lesson) throws Exception {
        Activity lessons = lessonList(user);
        tapRow(lessons.findViewById(R.id.selectLessonList), lesson);
        // The positive button picks slides. When that question is not showing, choice is null and
        // the lesson opens directly.
        AlertDialog choice = dialog(lessons.getString(R.string.activity_lesson_list_alert_option_message));
        if (choice != null) choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SlideDeckGridActivity grid = (SlideDeckGridActivity) nextScreen(lessons);
        RecyclerView rv = grid.findViewById(R.id.activitySlideDeckGridRV);
        // Waits until the RecyclerView has one child per adapter item, so that every position has
        // a bound view holder for the cell helpers.
        AppDriver.idleUntil(() -> rv.getAdapter() != null && rv.getChildCount() == rv.getAdapter().getItemCount());
        return grid;
    }

    /** The latest dialog if it shows MESSAGE. */
    static AlertDialog dialog(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so a dialog without a message fails to
        // match instead of throwing. A dismissed dialog is ignored even while it is still the
        // latest one.
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
    }

    /** The visibility of view ID in grid cell POS, or -1 while the grid is being rebuilt. */
    static int cellView(SlideDeckGridActivity grid, int pos, int id) {
        RecyclerView rv = grid.findViewById(R.id.activitySlideDeckGridRV);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        // A position with no bound view holder gives -1, which idleUntil conditions treat as not
        // yet changed.
        return h == null ? -1 : h.itemView.findViewById(id).getVisibility();
    }

    static View cellImage(SlideDeckGridActivity grid, int pos) {
        RecyclerView rv = grid.findViewById(R.id.activitySlideDeckGridRV);
        // Unlike cellView, this assumes the holder exists and throws NullPointerException
        // otherwise, so callers use it only after grid has waited for every cell.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.list_slidedeck_slide_image);
    }

    /** The server's whole state. */
    static JsonObject state() throws Exception {
        // Uses a plain HttpURLConnection rather than the app's own client, with 10-second connect
        // and read timeouts. The try-with-resources block closes the reader even if parsing fails.
        HttpURLConnection c = (HttpURLConnection) new URL("https://lecture.example/_stub/state").openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** The student's entry in state list KIND (notes, bookmarks, slideConfusion) on slide SLIDE, or null. */
    static JsonObject studentEntry(String kind, String slide) throws Exception {
        // Scans the KIND array and returns the first entry whose userId is user-student and whose
        // slideId equals SLIDE. An entry without a slideId is skipped instead of throwing.
        for (JsonElement e : state().getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("userId").getAsString().equals("user-student") && o.has("slideId") && o.get("slideId").getAsString().equals(slide)) return o;
        }
        return null;
    }

    /** Taps grid cell POS and returns the slide view once its pages are built. */
    static SlideViewActivity slideView(SlideDeckGridActivity grid, int pos) {
        // The cell's image view is tapped, not the cell itself.
        cellImage(grid, pos).performClick();
        SlideViewActivity view = (SlideViewActivity) AppDriver.next(grid);
        ViewPager pager = view.findViewById(R.id.slide_view_pager);
        // Waits only for the pager adapter; it does not wait for the page fragments.
        AppDriver.idleUntil(() -> pager.getAdapter() != null);
        return view;
    }

    static Fragment page(SlideViewActivity view) {
        ViewPager pager = view.findViewById(R.id.slide_view_pager);
        // Asks the SlideShowAdapter for the fragment at the pager's current item, so the result
        // follows setCurrentItem.
        return ((SlideShowAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    // ---------------------------------------------------------------- the grid

    @Test
    public void studentGridShowsMarksAndLongPressTogglesABookmark() throws Exception {
        SlideDeckGridActivity grid = grid(null, "Week 2: Photosynthesis");

        assertEquals("Photosynthesis", grid.getTitle().toString());
        assertEquals(View.VISIBLE, cellView(grid, 0, R.id.list_slidedeck_slide_note));
        assertEquals(View.VISIBLE, cellView(grid, 1, R.id.list_slidedeck_slide_bookmark));
        // The cast to ColorDrawable fails the test if the fourth cell's image background is
        // anything but a plain color.
        assertEquals(Color.GRAY, ((ColorDrawable) cellImage(grid, 3).getBackground()).getColor());

        // A long press on the third cell toggles its bookmark. The first press adds both the mark
        // and a student bookmark for slide-p3 on the server, and the second removes both, leaving
        // the data as it began.
        cellImage(grid, 2).performLongClick();
        AppDriver.idleUntil(() -> cellView(grid, 2, R.id.list_slidedeck_slide_bookmark) == View.VISIBLE);
        assertTrue(studentEntry("bookmarks", "slide-p3") != null);

        cellImage(grid, 2).performLongClick();
        AppDriver.idleUntil(() -> cellView(grid, 2, R.id.list_slidedeck_slide_bookmark) == View.GONE);
        assertEquals(null, studentEntry("bookmarks", "slide-p3"));
    }

    @Test
    public void instructorLongPressHidesAndShowsASlide() throws Exception {
        // The visibility mark shows on a slide hidden from students, while the server's visibility
        // map stores true for a shown slide. So after the first long press the mark on the fourth
        // cell goes away and slide-p4 becomes true.
        SlideDeckGridActivity grid = grid("instructor@lecture.example", "Week 2: Photosynthesis");
        assertEquals(View.VISIBLE, cellView(grid, 3, R.id.list_slidedeck_slide_visibility));
        assertEquals(View.GONE, cellView(grid, 2, R.id.list_slidedeck_slide_visibility));

        cellImage(grid, 3).performLongClick();
        AppDriver.idleUntil(() -> cellView(grid, 3, R.id.list_slidedeck_slide_visibility) == View.GONE);
        assertTrue(state().getAsJsonObject("visibility").getAsJsonObject("lesson-slides").get("slide-p4").getAsBoolean());

        // The second long press hides slide-p4 again, restoring the starting state.
        cellImage(grid, 3).performLongClick();
        AppDriver.idleUntil(() -> cellView(grid, 3, R.id.list_slidedeck_slide_visibility) == View.VISIBLE);
        assertFalse(state().getAsJsonObject("visibility").getAsJsonObject("lesson-slides").get("slide-p4").getAsBoolean());
    }

    @Test
    public void gridMenuOpensTheQuestionsAndTheVideo() throws Exception {
        SlideDeckGridActivity grid = grid(null, "Week 3: Genetics");

        // Menu items start activities at once, so their intents are read straight from the shadow:
        // the question list gets the lesson id and the video view gets the section id.
        shadowOf(grid).clickMenuItem(R.id.action_slide_deck_question);
        Intent questions = shadowOf(grid).getNextStartedActivity();
        assertEquals(QuestionListActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals("lesson-both", questions.getStringExtra("lessonId"));

        shadowOf(grid).clickMenuItem(R.id.action_view_video);
        Intent video = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("section-bio-01", video.getStringExtra("sectionId"));
        // Asserted after the video intent: opening the video also finishes the grid.
        assertTrue(grid.isFinishing());
    }

    // ---------------------------------------------------------------- the slide view

    @Test
    public void tappingASlideOpensItAndPagesThroughImageActivityAndHiddenSlides() throws Exception {
        // Opens the second cell, so the pager starts at index 1 and the title reads Slide 2; the
        // title follows the pager's current item.
        SlideViewActivity view = slideView(grid(null, "Week 2: Photosynthesis"), 1);
        ViewPager pager = view.findViewById(R.id.slide_view_pager);

        assertEquals("Slide 2", view.getTitle().toString());
        assertTrue(page(view) instanceof ImageViewFragment);
        assertEquals(View.VISIBLE, page(view).getView().findViewById(R.id.ivfragment_imageview).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.slide_view_notification_bookmarked).getVisibility());

        // Index 2 is slide-p3, shown in a web view whose URL carries the current access token as a
        // query parameter.
        pager.setCurrentItem(2);
        assertEquals("Slide 3", view.getTitle().toString());
        assertTrue(page(view) instanceof WebViewFragment);
        WebView web = page(view).getView().findViewById(R.id.wvfragment_webview);
        String url = "https://lecture.example/api/v1/lesson/lesson-slides/slide/slide-p3?access_token=" + ApplicationContext.getAccessToken();
        AppDriver.idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()));

        // Index 3 is the slide hidden from students: the hidden placeholder shows and the image is
        // gone.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, page(view).getView().findViewById(R.id.ivfragment_hidden).getVisibility());
        assertEquals(View.GONE, page(view).getView().findViewById(R.id.ivfragment_imageview).getVisibility());
    }

    @Test
    public void studentMarksASlideConfusingAndAddsANote() throws Exception {
        SlideViewActivity view = slideView(grid(null, "Week 2: Photosynthesis"), 2);
        View banner = view.findViewById(R.id.slide_view_notification_confused);

        // The confusing action toggles. The first press shows the banner and stores a
        // slideConfusion entry for the student, and the second hides the banner and removes the
        // entry.
        view.findViewById(R.id.slide_view_student_action_menu_confusing).performClick();
        // isShown also needs every ancestor to be visible, so the banner must really be on screen,
        // not merely flagged VISIBLE.
        AppDriver.idleUntil(() -> banner.getVisibility() == View.VISIBLE && banner.isShown());
        assertTrue(studentEntry("slideConfusion", "slide-p3") != null);
        view.findViewById(R.id.slide_view_student_action_menu_confusing).performClick();
        AppDriver.idleUntil(() -> !banner.isShown());
        assertEquals(null, studentEntry("slideConfusion", "slide-p3"));

        // A nanoTime suffix makes the text unique, so the text assertion below matches only the
        // note saved now.
        String text = "note " + System.nanoTime();
        view.findViewById(R.id.slide_view_student_action_menu_note).performClick();
        AlertDialog noteDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Selects the text option before filling the edit field and saving with the positive
        // button.
        noteDialog.findViewById(R.id.dialog_note_radio_text).performClick();
        ((EditText) noteDialog.findViewById(R.id.dialog_note_radio_edittext)).setText(text);
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(() -> view.findViewById(R.id.slide_view_notification_note).isShown());
        JsonObject note = studentEntry("notes", "slide-p3");
        assertEquals(text, note.get("text").getAsString());
        // Removes the note through the API (deleteBookmark takes the note's id) so that slide-p3
        // has no student note left.
        ApplicationContext.ApiComm().deleteBookmark(note.get("id").getAsString());
    }

    @Test
    public void instructorSeesTheConfusionCountAndHidesTheSlide() throws Exception {
        // The instructor's action bar must show a confusion count of 1. The null check covers the
        // moment before the count view exists.
        SlideViewActivity view = slideView(grid("instructor@lecture.example", "Week 2: Photosynthesis"), 1);
        AppDriver.idleUntil(() -> view.findViewById(R.id.actionbar_confusion_text) != null
                && "1".equals(((TextView) view.findViewById(R.id.actionbar_confusion_text)).getText().toString()));
        // The show/hide item is taken from the toolbar's menu so its title can be watched. It
        // reads Hide while slide-p2 is shown and Show once it is hidden, and the server's flag for
        // slide-p2 follows.
        MenuItem showHide = ((Toolbar) view.findViewById(R.id.activitySlideViewToolbar)).getMenu().findItem(R.id.action_instructor_show_hide);
        assertEquals(view.getString(R.string.slide_view_button_visibility_hide), showHide.getTitle().toString());

        shadowOf(view).clickMenuItem(R.id.action_instructor_show_hide);
        AppDriver.idleUntil(() -> view.getString(R.string.slide_view_button_visibility_show).equals(showHide.getTitle().toString()));
        assertFalse(state().getAsJsonObject("visibility").getAsJsonObject("lesson-slides").get("slide-p2").getAsBoolean());

        shadowOf(view).clickMenuItem(R.id.action_instructor_show_hide);
        AppDriver.idleUntil(() -> view.getString(R.string.slide_view_button_visibility_hide).equals(showHide.getTitle().toString()));
        // The second click shows slide-p2 again, restoring the starting state.
        assertTrue(state().getAsJsonObject("visibility").getAsJsonObject("lesson-slides").get("slide-p2").getAsBoolean());
    }
}
