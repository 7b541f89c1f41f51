/*
 * Tests the question-and-answer screens: the question list, asking and editing questions, the
 * question detail with its responses, likes, and the live updates that arrive over PubNub. Screens
 * are built with Robolectric and run against a stub server at lecture.example, which the tests
 * also call directly through call() to act as another user by bearer token and to read the
 * server's stored state through state(). Because that state may already hold questions from
 * earlier tests, new bodies get a unique() suffix and counts are read from the server rather than
 * assumed. Live events are injected by announce(), which reaches into the screen's PubNub client
 * and delivers a message on a separate thread, as PubNub would.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pelrifen.alplib.models.QuestionResult;
import com.pubnub.api.models.consumer.pubsub.BasePubSubResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.internal.BasePubNubImpl;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }
    /**
     * The section every question here belongs to; it also forms the PubNub channel name in
     * announce().
     */
    private static final String SECTION = "section-bio-01";

    @Before
    public void freshQuestionCache() {
        // Resets the app's question list held in ApplicationContext before each test, so a screen
        // doesn't start from questions an earlier test loaded.
        ApplicationContext.clearQuestionList();
    }

    @Test
    public void questionButtonOfVideoAndSlideScreensOpensTheList() throws Exception {
        AppDriver.signedIn(null);
        ApplicationContext.CurrentSectionToggles = null; // the first screen fetches them, the second reuses them
        Object[][] screens = {{VideoViewActivity.class, R.id.videoViewToolbar, R.id.action_video_question},
                {SlideDeckGridActivity.class, R.id.activitySlideDeckGridToolbar, R.id.action_slide_deck_question}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) s[0], lessonIntent("lesson-both")).setup().get();
            Menu menu = ((Toolbar) screen.findViewById((int) s[1])).getMenu();
            // The question action view gets its click listener only after the section toggles
            // arrive, so the test waits for both the menu item and the listener before tapping.
            AppDriver.idleUntil(() -> menu.findItem((int) s[2]) != null && menu.findItem((int) s[2]).getActionView().hasOnClickListeners());
            menu.findItem((int) s[2]).getActionView().performClick();
            // The tap must start QuestionListActivity carrying the lesson and section ids
            // unchanged.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(QuestionListActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("lesson-both", started.getStringExtra("lessonId"));
            assertEquals(SECTION, started.getStringExtra("sectionId"));
        }
    }

    @Test
    public void listShowsEveryPageLikesAndRefreshes() throws Exception {
        AppDriver.signedIn(null);
        String lesson = "lesson-unscheduled";
        // Tops the lesson up to at least 11 questions; if the server already holds 11 or more,
        // none are added. The list must then show every one of them, not just a first page.
        for (int i = serverCount(lesson); i < 11; i++) ask("token-both", lesson, "Paged question " + i, false);
        QuestionListActivity list = openList(lesson).get();
        ListView rows = list.findViewById(R.id.questionList);
        assertEquals(serverCount(lesson), rows.getAdapter().getCount());

        String first = ((QuestionResult) rows.getAdapter().getItem(0)).question.id;
        rows.getChildAt(0).findViewById(R.id.list_question_btn_like).performClick();
        // Each tap toggles the like on the server; the wait confirms the server first, then the
        // row's icon, which may update later.
        AppDriver.idleUntil(() -> serverQuestion(first).get("likedBy").toString().contains("user-student"));
        AppDriver.idleUntil(() -> icon(rows.getChildAt(0).findViewById(R.id.list_question_btn_like)) == R.drawable.ic_thumb_up_blue_18dp);
        rows.getChildAt(0).findViewById(R.id.list_question_btn_like).performClick();
        AppDriver.idleUntil(() -> !serverQuestion(first).get("likedBy").toString().contains("user-student"));
        // An unliked row shows the black thumb, a liked one the blue thumb.
        AppDriver.idleUntil(() -> icon(rows.getChildAt(0).findViewById(R.id.list_question_btn_like)) == R.drawable.ic_thumb_up_black_18dp);

        String later = unique("Asked while the list was open");
        // This question is created behind the open list's back, so it can only appear after the
        // refresh.
        ask("token-both", lesson, later, false);
        SwipeRefreshLayout refresh = list.findViewById(R.id.questionListRefresh);
        pull(refresh);
        // The refresh counts as done once the spinner stops and the row count again matches the
        // server's count for the lesson.
        AppDriver.idleUntil(() -> !refresh.isRefreshing() && rows.getAdapter().getCount() == serverCount(lesson));
        assertTrue(bodiesIn(rows).contains(later));
    }

    @Test
    public void askingAQuestionFromTheList() throws Exception {
        AppDriver.signedIn(null);
        ActivityController<QuestionListActivity> list = openList("lesson-both");
        list.get().findViewById(R.id.questionListAddFAB).performClick();
        CreateQuestionActivity form = (CreateQuestionActivity) AppDriver.next(list.get());
        // The list is paused and stopped as it would be under the form; it is restarted only after
        // the submit.
        list.pause().stop();
        String meanwhile = unique("Asked by someone else meanwhile");
        // The event goes to the form's PubNub listener while the list is stopped; afterwards the
        // restarted list must show this question too.
        announce(form, event("questionCreated", ask("token-both", "lesson-both", meanwhile, false)));

        form.findViewById(R.id.createQuestionSubmit).performClick();
        // Submitting an empty body only shows a toast; the form stays open and nothing is sent.
        assertEquals(form.getString(R.string.activity_create_question_body_not_empty), ShadowToast.getTextOfLatestToast());

        String body = unique("Is meiosis on the quiz?");
        ((EditText) form.findViewById(R.id.createQuestionBody)).setText(body);
        ((CheckBox) form.findViewById(R.id.createQuestionAnonymous)).setChecked(true);
        form.findViewById(R.id.createQuestionSubmit).performClick();
        AppDriver.idleUntil(form::isFinishing);

        // The stored copy is read from the server's state to check the anonymous flag, lesson and
        // author.
        JsonObject stored = find("questions", "body", body);
        assertTrue(stored.get("anonymous").getAsBoolean());
        assertEquals("lesson-both", stored.get("lessonId").getAsString());
        assertEquals("user-student", stored.get("authorId").getAsString());
        list.restart().resume();
        // After restart and resume the list must show both the submitted question and the one
        // asked meanwhile.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(list.get()).containsAll(java.util.Arrays.asList(body, meanwhile)));
    }

    @Test
    public void authorEditsAndDeletesTheirQuestion() throws Exception {
        AppDriver.signedIn(null);
        // Asked with the student's own token, so the signed-in student is the author and sees the
        // edit action.
        String id = ask("token-student", "lesson-both", unique("Wrong wording"), false);
        ActivityController<QuestionResponseActivity> screen = openFromList("lesson-both", id);
        QuestionResponseActivity detail = screen.get();
        Menu menu = ((Toolbar) detail.findViewById(R.id.response_list_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_response_question_edit).isVisible());

        shadowOf(detail).clickMenuItem(R.id.action_response_question_edit);
        CreateQuestionActivity edit = (CreateQuestionActivity) AppDriver.next(detail);
        EditText body = edit.findViewById(R.id.createQuestionBody);
        // The edit form opens prefilled with the body currently stored on the server.
        assertEquals(serverQuestion(id).get("body").getAsString(), body.getText().toString());
        String better = unique("Better wording");
        body.setText(better);
        edit.findViewById(R.id.createQuestionSubmit).performClick();
        AppDriver.idleUntil(edit::isFinishing);
        assertEquals(better, serverQuestion(id).get("body").getAsString());

        // Pausing and resuming makes the screen fetch the question again in onResume, which brings
        // in the new wording.
        screen.pause().resume();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains(better));
        assertTrue(menu.findItem(R.id.action_response_question_delete).isVisible());
        deleteQuestion(detail, id);
    }

    @Test
    public void questionShowsItsResponsesWithAuthorsAndTakesLikes() throws Exception {
        AppDriver.signedIn(null);
        QuestionResponseActivity detail = openFromList("lesson-video", "question-1").get();
        ListView responses = detail.findViewById(R.id.response_list);
        // The seeded question-1 carries two responses; the wait lets both rows be built before
        // their texts are read.
        AppDriver.idleUntil(() -> responses.getChildCount() == 2);
        assertTrue(AppDriver.visibleTexts(detail).containsAll(java.util.Arrays.asList("What does the membrane let through?",
                "Asked by Sam Student", "Small non-polar molecules pass freely.", "Answered by Irene Instructor",
                "See slide 4 of the reading too.", "Answered by Tara Assistant")));

        View like = detail.findViewById(R.id.response_list_btn_like);
        like.performClick();
        AppDriver.idleUntil(() -> serverQuestion("question-1").get("likedBy").toString().contains("user-student"));
        // The question's own like button is shown on the toolbar colour, so unliked it is white,
        // unlike a response row's black thumb.
        assertEquals(R.drawable.ic_thumb_up_blue_18dp, icon(like));
        like.performClick();
        AppDriver.idleUntil(() -> !serverQuestion("question-1").get("likedBy").toString().contains("user-student"));
        assertEquals(R.drawable.ic_thumb_up_white_18dp, icon(like));
        // The second response row is used, matching response-2 on the server.
        View rowLike = responses.getChildAt(1).findViewById(R.id.response_list_btn_like);
        rowLike.performClick();
        AppDriver.idleUntil(() -> serverResponse("response-2").get("likedBy").toString().contains("user-student"));
        assertEquals(R.drawable.ic_thumb_up_blue_18dp, icon(rowLike));
        rowLike.performClick();
        AppDriver.idleUntil(() -> !serverResponse("response-2").get("likedBy").toString().contains("user-student"));
        assertEquals(R.drawable.ic_thumb_up_black_18dp, icon(rowLike));
    }

    @Test
    public void instructorSeesWhoAskedAnonymouslyAndMayDelete() throws Exception {
        AppDriver.signedIn("instructor@lecture.example");
        // The question is asked by the student, anonymously, while the instructor is the signed-in
        // user.
        String id = ask("token-student", "lesson-both", unique("Quietly asked"), true);
        QuestionResponseActivity detail = openFromList("lesson-both", id).get();
        // The instructor sees the anonymous author's name in parentheses, may delete the question
        // but may not edit it.
        assertTrue(AppDriver.visibleTexts(detail).contains("Anonymous (Sam Student)"));
        Menu menu = ((Toolbar) detail.findViewById(R.id.response_list_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_response_question_edit).isVisible());
        assertTrue(menu.findItem(R.id.action_response_question_delete).isVisible());
        deleteQuestion(detail, id);
    }

    @Test
    public void respondingThenEditingAndDeletingOnesResponse() throws Exception {
        AppDriver.signedIn(null);
        String question = ask("token-both", "lesson-both", unique("Which chromosome?"), false);
        // The question screen is opened directly with the question id, without going through the
        // list.
        ActivityController<QuestionResponseActivity> screen = showQuestion(lessonIntent("lesson-both").putExtra("questionId", question));
        QuestionResponseActivity detail = screen.get();
        detail.findViewById(R.id.responseListAddFAB).performClick();
        CreateResponseActivity respond = (CreateResponseActivity) AppDriver.next(detail);
        // The detail screen is paused while the response form is in front, and resumed only after
        // the submit.
        screen.pause();
        respond.findViewById(R.id.createResponseSubmit).performClick();
        // An empty response body only shows a toast; nothing is sent.
        assertEquals(respond.getString(R.string.activity_create_response_body_empty), ShadowToast.getTextOfLatestToast());
        String answer = unique("The X chromosome.");
        ((EditText) respond.findViewById(R.id.createResponseBody)).setText(answer);
        respond.findViewById(R.id.createResponseSubmit).performClick();
        AppDriver.idleUntil(respond::isFinishing);
        JsonObject stored = find("responses", "body", answer);
        assertEquals(question, stored.get("questionId").getAsString());
        assertEquals("user-student", stored.get("authorId").getAsString());

        screen.resume();
        ListView responses = detail.findViewById(R.id.response_list);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains(answer));
        // The new answer is the only response, so it sits at row 0; tapping it opens the popup
        // menu with edit and delete.
        responses.performItemClick(responses.getChildAt(0), 0, 0);
        popupItem(detail.getString(R.string.menu_response_edit));
        CreateResponseActivity edit = (CreateResponseActivity) AppDriver.next(detail);
        EditText body = edit.findViewById(R.id.createResponseBody);
        assertEquals(answer, body.getText().toString());
        String better = unique("The Y chromosome.");
        body.setText(better);
        edit.findViewById(R.id.createResponseSubmit).performClick();
        AppDriver.idleUntil(edit::isFinishing);
        // The edit is checked on the server by the id of the stored response found earlier.
        assertEquals(better, serverResponse(stored.get("id").getAsString()).get("body").getAsString());

        screen.pause().resume();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains(better));
        responses.performItemClick(responses.getChildAt(0), 0, 0);
        popupItem(detail.getString(R.string.menu_response_delete));
        confirm(detail.getString(R.string.activity_question_response_delete_confirmation));
        // The response is gone once the server's state no longer lists its id.
        AppDriver.idleUntil(() -> serverResponse(stored.get("id").getAsString()) == null);
    }

    @Test
    public void listFollowsLiveQuestionEvents() throws Exception {
        AppDriver.signedIn(null);
        QuestionListActivity list = openList("lesson-both").get();
        ListView rows = list.findViewById(R.id.questionList);

        String asked = unique("Asked elsewhere");
        String id = ask("token-both", "lesson-both", asked, false);
        // The list learns of the new question only from this event, not from any refresh.
        announce(list, event("questionCreated", id));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(list).contains(asked));

        String edited = unique("Edited elsewhere");
        // The body is changed on the server first; the announced event then makes the list reload
        // it.
        call("PUT", "/api/v1/questions/" + id, "token-both", "{\"body\":\"" + edited + "\"}");
        announce(list, event("questionEdited", id));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(list).contains(edited));

        // Adds the counts to the event JSON by replacing its only closing brace, giving
        // {"eventType":"questionStatus","questionId":…,"sectionId":"section-bio-01","likeCount":7,"responseCount":5}.
        announce(list, event("questionStatus", id).replace("}", ",\"likeCount\":7,\"responseCount\":5}"));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(list).containsAll(java.util.Arrays.asList("7", "5")));

        call("DELETE", "/api/v1/questions/" + id, "token-both", null);
        announce(list, event("questionDeleted", id));
        // Waits until the deleted question is gone both from the adapter's data and from the
        // visible texts.
        AppDriver.idleUntil(() -> !bodiesIn(rows).contains(edited) && !AppDriver.visibleTexts(list).contains(edited));
    }

    @Test
    public void questionScreenFollowsLiveEvents() throws Exception {
        AppDriver.signedIn(null);
        String id = ask("token-both", "lesson-both", unique("Watched question"), false);
        QuestionResponseActivity detail = showQuestion(lessonIntent("lesson-both").putExtra("questionId", id)).get();

        String edited = unique("Reworded elsewhere");
        call("PUT", "/api/v1/questions/" + id, "token-both", "{\"body\":\"" + edited + "\"}");
        announce(detail, event("questionEdited", id));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains(edited));

        String answer = unique("Answered elsewhere");
        // A response from the instructor is posted to the question's responses endpoint; the event
        // then makes the screen show it.
        call("POST", "/api/v1/questions/" + id + "/responses", "token-instructor", "{\"body\":\"" + answer + "\"}");
        announce(detail, event("questionResponseStatus", id));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains(answer));

        call("DELETE", "/api/v1/questions/" + id, "token-both", null);
        announce(detail, event("questionDeleted", id));
        // After the delete event the screen shows a dialog saying the question was deleted, and
        // closes once it is confirmed.
        confirm(detail.getString(R.string.activity_response_question_deleted));
        AppDriver.idleUntil(detail::isFinishing);
    }

    @Test
    public void aFailedLoadStopsTheSpinner() throws Exception {
        AppDriver.signedIn(null);
        // An unknown lesson and section make the list's load fail.
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class,
                new Intent().putExtra("lessonId", "lesson-gone").putExtra("sectionId", "section-gone")).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.questionListRefresh);
        AppDriver.idleUntil(() -> !refresh.isRefreshing());
        // After the failure the spinner stops and the notification area is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.questionListNotificationLayout).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static String unique(String text) {
        // The System.nanoTime() suffix keeps bodies apart from those of other tests, since server
        // state may persist between them.
        return text + " " + System.nanoTime();
    }

    private static Intent lessonIntent(String lesson) {
        return new Intent().putExtra("lessonId", lesson).putExtra("sectionId", SECTION);
    }

    /** The question list of LESSON, once its load has finished. */
    private static ActivityController<QuestionListActivity> openList(String lesson) {
        ActivityController<QuestionListActivity> c = Robolectric.buildActivity(QuestionListActivity.class,
                lessonIntent(lesson)).setup();
        ListView rows = c.get().findViewById(R.id.questionList);
        SwipeRefreshLayout refresh = c.get().findViewById(R.id.questionListRefresh);
        // The list counts as loaded once it has an adapter and the spinner is off; either alone is
        // not enough.
        AppDriver.idleUntil(() -> rows.getAdapter() != null && !refresh.isRefreshing());
        return c;
    }

    /** Taps question ID in the list of LESSON and returns the question screen once it shows the question. */
    private static ActivityController<QuestionResponseActivity> openFromList(String lesson, String id) {
        QuestionListActivity list = openList(lesson).get();
        ListView rows = list.findViewById(R.id.questionList);
        int position = 0;
        while (!((QuestionResult) rows.getAdapter().getItem(position)).question.id.equals(id)) position++;
        // No row view is passed; the position doubles as the row id.
        rows.performItemClick(null, position, position);
        // The intent the list started is reused to build the question screen, so it carries
        // exactly the extras the list set.
        return showQuestion(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Starts the question screen and returns it once it shows the question. Its window is shown
     * before onResume's fetch is sent, as on a device, where the toolbar menu is built on the first
     * frame, long before the server answers; the fetch's handler needs that menu.
     */
    private static ActivityController<QuestionResponseActivity> showQuestion(Intent intent) {
        ActivityController<QuestionResponseActivity> c = Robolectric.buildActivity(QuestionResponseActivity.class, intent)
                .create().start().postCreate(null).visible();
        // topActivityResumed(true) completes the resume as the foreground activity, after which
        // the fetch runs.
        c.resume().postResume().topActivityResumed(true);
        SwipeRefreshLayout refresh = c.get().findViewById(R.id.responseListRefresh);
        // The screen is returned only after its first load stops the spinner.
        AppDriver.idleUntil(() -> !refresh.isRefreshing());
        return c;
    }

    private static java.util.List<String> bodiesIn(ListView rows) {
        java.util.List<String> bodies = new java.util.ArrayList<>();
        // Reads the bodies from the adapter's data, so it also covers rows that are not on screen.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) bodies.add(((QuestionResult) rows.getAdapter().getItem(i)).question.body);
        return bodies;
    }

    /** The pull gesture's end: SwipeRefreshLayout calls the listener the screen registered. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // mListener is a private field of SwipeRefreshLayout; reading it by reflection fails with
        // NoSuchFieldException if the library renames it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    /** Deletes the question on DETAIL from its menu and confirms: the screen closes and the server no longer has ID. */
    private static void deleteQuestion(QuestionResponseActivity detail, String id) {
        shadowOf(detail).clickMenuItem(R.id.action_response_question_delete);
        confirm(detail.getString(R.string.activity_question_delete_confirmation));
        // The screen closes on its own after the confirmed delete; only then is the server
        // checked.
        AppDriver.idleUntil(detail::isFinishing);
        assertNull(serverQuestion(id));
    }

    /** Presses OK on the confirmation dialog that shows MESSAGE. */
    private static void confirm(String message) {
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The drawable resource an image button shows. */
    private static int icon(View button) {
        // Robolectric records the resource id a drawable was loaded from, which identifies the
        // icon shown.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** Delivers EVENT as PubNub does (payload: a JSON string of that text, off the main thread) to the listener SCREEN registered. */
    private static void announce(Activity screen, String event) throws Exception {
        // getDeclaredField looks only at the screen's own class, so _pubnub must be declared there
        // and not inherited.
        Field f = screen.getClass().getDeclaredField("_pubnub");
        f.setAccessible(true);
        BasePubNubImpl<?, ?, ?, ?, ?, ?, ?, ?> pubnub = (BasePubNubImpl<?, ?, ?, ?, ?, ?, ?, ?>) f.get(screen);
        // The channel is "section-" + SECTION, i.e. "section-section-bio-01"; the payload is a
        // JSON string primitive, so the listener has to parse the text inside it.
        PNMessageResult message = new PNMessageResult(new BasePubSubResult("section-" + SECTION, null, 1L, null, "server"),
                new JsonPrimitive(event), null);
        Thread delivery = new Thread(() -> pubnub.getListenerManager().announce(message));
        delivery.start();
        // Joining waits until the listener has returned; any UI work it posts to the main thread
        // runs later, in the callers' idleUntil waits.
        delivery.join();
    }

    private static String event(String type, String questionId) {
        // Built by concatenation with no escaping, so the id must contain no quotes; the only "}"
        // is the final one, which the questionStatus test relies on.
        return "{\"eventType\":\"" + type + "\",\"questionId\":\"" + questionId + "\",\"sectionId\":\"" + SECTION + "\"}";
    }

    /** Taps the item titled TITLE in the popup menu that is showing (the newest window). */
    private static void popupItem(String title) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // WindowManagerGlobal.mViews is the platform's list of window root views; the last entry
        // is the window added most recently, here the popup.
        java.util.List<?> roots = (java.util.List<?>) views.get(global.getMethod("getInstance").invoke(null));
        ListView items = findList((View) roots.get(roots.size() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // Child i is assumed to be adapter item i, which holds while the popup list is not
                // scrolled.
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        // A missing title fails the test rather than silently doing nothing.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search returning the first ListView found under VIEW, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the server, as another user or as an observer

    /** Asks a question in the section as the user holding TOKEN; returns its id. */
    private static String ask(String token, String lesson, String body, boolean anonymous) throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("sectionId", SECTION);
        q.addProperty("lessonId", lesson);
        q.addProperty("body", body);
        q.addProperty("anonymous", anonymous);
        // The server answers with data[0].question.id for the created question.
        return JsonParser.parseString(call("POST", "/api/v1/questions", token, q.toString())).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("question").get("id").getAsString();
    }

    private static String call(String method, String path, String token, String body) throws Exception {
        // All requests go to the stub server's host; each connect and read may take up to 10
        // seconds.
        HttpURLConnection c = (HttpURLConnection) new URL("https://lecture.example" + path).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        c.setRequestMethod(method);
        // Without a token the request is anonymous, as state() sends it.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test with the method and path in the message, before
        // the body is read.
        assertEquals(method + " " + path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject state() {
        try {
            // The stub server exposes its stored questions and responses at this path; each call
            // fetches a fresh copy.
            return JsonParser.parseString(call("GET", "/_stub/state", null, null)).getAsJsonObject();
        } catch (Exception e) {
            // Checked exceptions are wrapped in AssertionError so the lookups can be called inside
            // idleUntil lambdas.
            throw new AssertionError(e);
        }
    }

    private static JsonObject find(String list, String field, String value) {
        for (JsonElement e : state().getAsJsonArray(list)) {
            // Returns the first element whose field equals VALUE; null when none does, which is
            // how a deleted question or response is detected.
            if (value.equals(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject serverQuestion(String id) {
        return find("questions", "id", id);
    }

    private static JsonObject serverResponse(String id) {
        return find("responses", "id", id);
    }

    private static int serverCount(String lesson) {
        int n = 0;
        for (JsonElement e : state().getAsJsonArray("questions")) {
            // Counts every stored question of the lesson, whichever user asked it.
            if (lesson.equals(str(e.getAsJsonObject(), "lessonId"))) n++;
        }
        return n;
    }

    private static String str(JsonObject o, String field) {
        JsonElement v = o.get(field);
        // Missing fields and JSON nulls both come back as null, so they never equal a searched
        // value.
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }
}
