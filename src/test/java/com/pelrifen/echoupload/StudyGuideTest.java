/*
 * Tests the study guide screen, opened from the biology lesson list or from a slide deck grid
 * against the stub server, and tests the lesson date comparators on their own. It borrows
 * SlideDeckTest's navigation, row lookup and state helpers, and reads server effects from the same
 * JSON state. The guide shows one lesson's list at a time; step moves between lessons with an
 * arrow and waits for the list's adapter object to be replaced. Tests remove the notes and
 * bookmarks they create, through the API or through the screen, so the stub's data stays as it
 * began.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelrifen.alplib.models.postdata.CreateNote;
import com.pelrifen.alplib.models.postdata.CreateNoteVideoRef;
import com.pelrifen.echoupload.model.db.RushLesson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyGuideTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }

    /** The study guide opened from the biology lesson list's menu, once its first list is shown. */
    private static StudyGuideActivity fromLessonList() throws Exception {
        // Opens the guide as the student from the lesson list's menu and waits only for the first
        // list adapter.
        Activity lessons = SlideDeckTest.lessonList(null);
        shadowOf(lessons).clickMenuItem(R.id.action_lesson_list_study_guide);
        StudyGuideActivity guide = (StudyGuideActivity) SlideDeckTest.nextScreen(lessons);
        ListView list = guide.findViewById(R.id.studyGuideList);
        AppDriver.idleUntil(() -> list.getAdapter() != null);
        return guide;
    }

    /** Clicks the arrow ARROW and waits for the next lesson's list. */
    private static void step(StudyGuideActivity guide, int arrow) {
        ListView list = guide.findViewById(R.id.studyGuideList);
        // Keeps the current adapter so that the wait ends once a different adapter object is set.
        Object shown = list.getAdapter();
        guide.findViewById(arrow).performClick();
        AppDriver.idleUntil(() -> list.getAdapter() != shown);
    }

    private static void longPressRow(ListView list, String text) {
        AppDriver.idleUntil(() -> SlideDeckTest.rowOf(list, text) >= 0);
        int pos = SlideDeckTest.rowOf(list, text);
        // Calls the long-click listener directly with the child at that adapter position, passing
        // the position as the id as well; this throws NullPointerException if no listener is set.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
    }

    /** The student's entry in state list KIND of lesson LESSON whose FIELD is VALUE, or null. */
    private static JsonObject entry(String kind, String lesson, String field, String value) throws Exception {
        for (JsonElement e : SlideDeckTest.state().getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            // Every entry must carry a lessonId, unlike studentEntry's optional slideId. FIELD is
            // compared as a string, so a number such as a timestamp matches by its decimal text,
            // for example "754000".
            if (o.get("userId").getAsString().equals("user-student") && o.get("lessonId").getAsString().equals(lesson)
                    && o.has(field) && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static String videoNote(String lesson, String video, String text) throws Exception {
        CreateNote note = new CreateNote(lesson, text);
        // 754000 milliseconds is 754 seconds, that is 12:34, the label of the bookmark row at the
        // same time in longPressEditsAndDeletesANoteAndDeletesABookmark.
        note.videoRef = new CreateNoteVideoRef(video, 754000);
        ApplicationContext.ApiComm().createLessonNote(lesson, note);
        // Finds the new note by its unique text and returns its server id.
        return entry("notes", lesson, "text", text).get("id").getAsString();
    }

    @Test
    public void lessonSpinnerWalksTheLessonsAndAVideoRowOpensTheVideoAtItsTime() throws Exception {
        StudyGuideActivity guide = fromLessonList();
        Spinner spinner = guide.findViewById(R.id.studyGuideClassSpinner);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.studyGuideSelect).getVisibility());
        // Lessons run newest first and the arrows wrap. Forward from Exam Review gives Week 3;
        // back from Week 3 gives Exam Review and then wraps to the oldest, Week 1, whose lesson is
        // lesson-video.
        assertEquals("Thursday, Oct 1 - Exam Review (recorded)", spinner.getSelectedItem());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.studyGuideNotificationLayout).getVisibility());

        step(guide, R.id.studyGuideClassForward);
        assertEquals("Wednesday, Sep 16 - Week 3: Genetics", spinner.getSelectedItem());
        step(guide, R.id.studyGuideClassBack);
        step(guide, R.id.studyGuideClassBack);
        assertEquals("Wednesday, Sep 2 - Week 1: Cells and Membranes", spinner.getSelectedItem());

        SlideDeckTest.tapRow(guide.findViewById(R.id.studyGuideList), "Review Later");
        Intent video = shadowOf(guide).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("lesson-video", video.getStringExtra("lessonId"));
        // A video row passes its lesson id and a seek position as extras to the video view.
        assertEquals(1000, video.getIntExtra("seekTo", -1));
    }

    @Test
    public void lessonsSortByTheirOwnDateWhateverOrderTheyComeIn() {
        RushLesson recorded = new RushLesson(), scheduled = new RushLesson();
        // The recorded lesson has only a creation date of 1000, while the scheduled one was
        // created at 2000 and starts at 3000. Both comparators must rank scheduled as newer from
        // either input order, so the input order cannot decide the result.
        recorded.isUnscheduled = true;
        recorded.createdAt = new Date(1_000);
        scheduled.createdAt = new Date(2_000);
        scheduled.startTime = new Date(3_000);

        for (List<RushLesson> lessons : List.of(new ArrayList<>(List.of(recorded, scheduled)), new ArrayList<>(List.of(scheduled, recorded)))) {
            lessons.sort(RushLesson.newestToOldest);
            assertSame(scheduled, lessons.get(0));
            lessons.sort(RushLesson.oldestToNewest);
            assertSame(recorded, lessons.get(0));
        }
    }

    @Test
    public void slideRowFetchesTheDeckAndOpensTheSlideView() throws Exception {
        StudyGuideActivity guide = fromLessonList();
        // Two steps forward from the newest lesson reach Week 2's slide lesson, lesson-slides.
        step(guide, R.id.studyGuideClassForward);
        step(guide, R.id.studyGuideClassForward);

        SlideDeckTest.tapRow(guide.findViewById(R.id.studyGuideList), "Slide 2");
        SlideViewActivity view = (SlideViewActivity) SlideDeckTest.nextScreen(guide);
        // The slide view gets the lesson id under the key LessonID, not the lessonId key used by
        // the other screens.
        assertEquals("lesson-slides", view.getIntent().getStringExtra("LessonID"));
        assertEquals("Slide 2", view.getTitle().toString());
    }

    @Test
    public void slideRowWhoseDeckCannotBeFetchedClosesTheWaitDialog() throws Exception {
        StudyGuideActivity guide = fromLessonList();
        step(guide, R.id.studyGuideClassForward);
        step(guide, R.id.studyGuideClassForward);

        // The tap and the wait run inside serverUnreachable so that the deck fetch fails; the wait
        // dialog must still close, and no slide view may start.
        AppDriver.serverUnreachable(() -> {
            SlideDeckTest.tapRow(guide.findViewById(R.id.studyGuideList), "Slide 2");
            AppDriver.waitDialogCloses();
        });
        assertFalse(AppDriver.startedScreens(guide).contains(SlideViewActivity.class.getName()));
    }

    @Test
    public void slideRowWithAnExpiredSignInLeadsToSignIn() throws Exception {
        StudyGuideActivity guide = fromLessonList();
        step(guide, R.id.studyGuideClassForward);
        step(guide, R.id.studyGuideClassForward);
        // Replaces the token with a revoked one, so the deck fetch reports expired credentials.
        ApplicationContext.setAccessToken("token-revoked");

        SlideDeckTest.tapRow(guide.findViewById(R.id.studyGuideList), "Slide 2");
        CourseListTest.dialogSaying(guide.getString(R.string.CredExpired)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.startedScreens(guide).contains(LoginActivity.class.getName()));
        // Confirming the dialog clears the stored token to the empty string and starts the login
        // screen.
        assertEquals("", ApplicationContext.getAccessToken());
    }

    @Test
    public void fromTheGridOnlySlideRowsAreListedAndTheChosenSlideOpens() throws Exception {
        SlideDeckGridActivity grid = SlideDeckTest.grid(null, "Week 3: Genetics");
        String text = "video note " + System.nanoTime();
        // Seeds a video note and a slide bookmark on the genetics lesson. The guide opened from
        // the grid must list the slide row but not the note's text.
        String noteId = videoNote("lesson-both", "media-video-2", text);
        ApplicationContext.ApiComm().createSlideBookmark("lesson-both", "slide-g2");
        String bookmarkId = entry("bookmarks", "lesson-both", "slideId", "slide-g2").get("id").getAsString();

        shadowOf(grid).clickMenuItem(R.id.action_slide_deck_study_guide);
        StudyGuideActivity guide = (StudyGuideActivity) SlideDeckTest.nextScreen(grid);
        ListView list = guide.findViewById(R.id.studyGuideList);
        AppDriver.idleUntil(() -> list.getAdapter() != null);
        // Opened from a grid, the guide has no lesson selector.
        assertEquals(View.GONE, guide.findViewById(R.id.studyGuideSelect).getVisibility());
        assertFalse(AppDriver.visibleTexts(guide).contains(text));

        SlideDeckTest.tapRow(list, "Slide 2");
        assertTrue(guide.isFinishing());
        // Tapping a row finishes the guide with a result that Robolectric does not deliver by
        // itself, so the guide's result code and intent are handed to the grid for the request it
        // started.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent,
                shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        Intent slide = shadowOf(grid).getNextStartedActivity();
        assertEquals(SlideViewActivity.class.getName(), slide.getComponent().getClassName());
        // Slide 2 is index 1, counting from zero.
        assertEquals(1, slide.getIntExtra("SlideIndex", -1));

        // deleteBookmark removes the note and the bookmark alike, restoring the stub's data.
        ApplicationContext.ApiComm().deleteBookmark(noteId);
        ApplicationContext.ApiComm().deleteBookmark(bookmarkId);
    }

    @Test
    public void longPressEditsAndDeletesANoteAndDeletesABookmark() throws Exception {
        StudyGuideActivity guide = fromLessonList();
        String text = "to edit " + System.nanoTime(), edited = "edited " + System.nanoTime();
        String noteId = videoNote("lesson-video", "media-video-1", text);
        // Adds a video bookmark at 754000 on the same lesson, whose row reads 12:34.
        ApplicationContext.ApiComm().createVideoBookmark("lesson-video", 754000);
        step(guide, R.id.studyGuideClassBack);
        ListView list = guide.findViewById(R.id.studyGuideList);

        // A long press on a note opens its edit dialog. Long-pressing the edited row proves the
        // new text reached the list and reopens the dialog for the delete below.
        longPressRow(list, text);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dialog_note_radio_edittext)).setText(edited);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        longPressRow(list, edited);
        assertEquals(edited, entry("notes", "lesson-video", "id", noteId).get("text").getAsString());

        // In the note dialog the neutral button deletes the note.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idleUntil(() -> SlideDeckTest.rowOf(list, edited) < 0);
        assertNull(entry("notes", "lesson-video", "id", noteId));

        longPressRow(list, "12:34");
        // For a bookmark row the positive button deletes the bookmark, and the server check
        // matches its timestamp as the text "754000".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(() -> SlideDeckTest.rowOf(list, "12:34") < 0);
        assertNull(entry("bookmarks", "lesson-video", "timestamp", "754000"));
    }
}
