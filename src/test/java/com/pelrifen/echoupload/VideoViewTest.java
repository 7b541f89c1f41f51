/*
 * Tests the lesson player screen under Robolectric against the server: playback and view
 * reporting, the student's confusion, bookmark and note actions, the instructor's confusion count,
 * the settings sheet, the slides menu and its failure paths, a new intent, the media service and
 * the notification rationale. open() starts the screen for a lesson and waits until the player is
 * READY, so each test begins with media loaded. Checks read both the screen and the server's whole
 * state, fetched fresh by state(), then filtered by marks(), note(), confused() and
 * viewActionsSince(). Tests take counts before acting and use time-stamped note text, so rows
 * already on the server don't skew the results.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pelrifen.echoupload.service.BackgroundMedia;
import com.wunderlist.slidinglayer.SlidingLayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Runs after every test to wait out the app's background work.
     */
    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }

    /** Starts the player screen for LESSON (section-bio-01) and waits until its player is ready. */
    private static ActivityController<VideoViewActivity> open(String lessonId, int seekTo) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("lessonId", lessonId).putExtra("sectionId", "section-bio-01");
        // The extra is added only for positive values, so 0 leaves it absent and the screen
        // chooses its own start point.
        if (seekTo > 0) i.putExtra("seekTo", seekTo);
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, i).setup();
        // PlayerView.getPlayer() stays null until a player is attached, so the null check comes
        // before reading the state.
        AppDriver.idleUntil(() -> player(screen.get()) != null && player(screen.get()).getPlaybackState() == Player.STATE_READY);
        return screen;
    }

    /**
     * The player attached to the screen's PlayerView, or null before one is set.
     */
    private static Player player(VideoViewActivity v) {
        return ((PlayerView) v.findViewById(R.id.player_view)).getPlayer();
    }

    /** The file name of the media the player has loaded. */
    private static String playing(VideoViewActivity v) {
        // For a Uri ending in /cdn/.../sd_primary.mp4 this gives sd_primary.mp4, so quality and
        // angle changes can be checked by file name.
        return player(v).getCurrentMediaItem().playbackProperties.uri.getLastPathSegment();
    }

    /** The server's whole state. */
    private static JsonObject state() {
        // Unlike UploadTest's copy, this one wraps only IOException, so callers need no throws
        // clause.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://lecture.example/_stub/state").openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lists every view action recorded from index from onward. An entry without videoViews counts
     * as "open"; otherwise each record gives "videoId:actionType". For example, one bare entry
     * followed by one with Start and Play records for media-video-1 gives [open,
     * media-video-1:Start, media-video-1:Play].
     */
    private static List<String> viewActionsSince(int from) {
        List<String> actions = new ArrayList<>();
        var views = state().getAsJsonArray("views");
        for (int i = from; i < views.size(); i++) {
            JsonObject view = views.get(i).getAsJsonObject().getAsJsonObject("view");
            if (!view.has("videoViews")) { actions.add("open"); continue; }
            for (JsonElement r : view.getAsJsonArray("videoViews")) {
                actions.add(r.getAsJsonObject().get("videoId").getAsString() + ":" + r.getAsJsonObject().get("actionType").getAsString());
            }
        }
        return actions;
    }

    /** Taps the item with ITEMID in the bottom sheet on screen. */
    private static void chooseInSheet(int itemId) {
        // The sheet is the most recent dialog, so a second sheet opened from a first one is found
        // by the next call.
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Matches by menu item id rather than position, so the test does not depend on the order
        // of the sheet's items.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such item in the sheet");
    }

    /** The student's "notes" or "bookmarks" on LESSON, as the server keeps them. */
    private static List<JsonObject> marks(String kind, String lessonId) {
        // Keeps only rows for the fixed user-student id and this lesson, whatever other users
        // marked.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state().getAsJsonArray(kind)) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("userId").getAsString().equals("user-student") && n.get("lessonId").getAsString().equals(lessonId)) out.add(n);
        }
        return out;
    }

    /**
     * The first note on the server with exactly this text, for any user or lesson, or null if
     * there is none; the time-stamped texts keep the match unique.
     */
    private static JsonObject note(String text) {
        for (JsonElement e : state().getAsJsonArray("notes")) {
            if (e.getAsJsonObject().get("text").getAsString().equals(text)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * True if at least one confusion row exists for user-student on this lesson.
     */
    private static boolean confused(String lessonId) {
        for (JsonElement e : state().getAsJsonArray("videoConfusion")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("userId").getAsString().equals("user-student") && c.get("lessonId").getAsString().equals(lessonId)) return true;
        }
        return false;
    }

    /**
     * Searches only the rows on screen and returns a child index, or -1 if none shows the text.
     * That index is also the adapter position while the list is scrolled to the top.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.list_notebook_text)).getText().toString().equals(text)) return i;
        }
        return -1;
    }

    @Test
    public void playsTheSignedMediaFromSeekToReportsViewsAndResumesAtTheSavedTime() throws Exception {
        AppDriver.signedIn(null);
        // Counted first, so only views reported by this test are compared.
        int viewsBefore = state().getAsJsonArray("views").size();
        ActivityController<VideoViewActivity> screen = open("lesson-video", 500);
        VideoViewActivity v = screen.get();
        Player p = player(v);

        assertEquals("sd_primary.mp4", playing(v));
        assertTrue(p.getCurrentMediaItem().playbackProperties.uri.toString().startsWith("https://lecture.example/cdn/"));
        assertTrue(AppDriver.hasCaptionTrack(p));
        // At least 500 ms in, proving the seekTo extra was used.
        assertTrue(p.getCurrentPosition() >= 500);
        assertTrue(ShadowLog.getLogsForTag("EchoMediaLogger").stream().anyMatch(l -> l.msg.startsWith("state") && l.msg.contains("READY")));

        // Plays past 1,100 ms so that a pause, a play and a seek can each be reported.
        AppDriver.idleUntil(() -> p.getCurrentPosition() >= 1100);
        v.findViewById(R.id.exo_pause).performClick();
        assertFalse(p.getPlayWhenReady());
        v.findViewById(R.id.exo_play).performClick();
        AppDriver.idleUntil(() -> p.getCurrentPosition() >= 1400);
        v.dispatchSeekTo(p, p.getCurrentWindowIndex(), 200);
        // The upper bound of 1,000 is below the 1,400 reached before, so only a backward seek to
        // 200 can satisfy it.
        AppDriver.idleUntil(() -> p.getCurrentPosition() >= 700 && p.getCurrentPosition() < 1000);
        screen.pause().stop().destroy();
        // Closing the screen sends the reports; the test waits for all four rows.
        AppDriver.idleUntil(() -> viewActionsSince(viewsBefore).size() == 4);
        assertEquals(List.of("open", "media-video-1:Start", "media-video-1:Play", "media-video-1:Seek"), viewActionsSince(viewsBefore));

        VideoViewActivity again = open("lesson-video", 0).get();
        // Opened without seekTo, the lesson must resume at or past the 700 ms where the last
        // session ended.
        assertTrue(player(again).getCurrentPosition() >= 700);
    }

    @Test
    public void studentMarksTheSceneConfusingAndBookmarkedAndTheBannerShowsIt() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-both", 0).get();
        int bookmarks = marks("bookmarks", "lesson-both").size();
        FloatingActionMenu menu = v.findViewById(R.id.video_view_student_action_menu);
        FloatingActionButton confusing = v.findViewById(R.id.video_view_student_action_menu_confusing);
        FloatingActionButton bookmark = v.findViewById(R.id.video_view_student_action_menu_bookmark);
        View confusedIcon = v.findViewById(R.id.video_view_notification_confused);
        View bookmarkIcon = v.findViewById(R.id.video_view_notification_bookmarked);

        // false opens the menu without animation, so its buttons can be clicked at once.
        menu.open(false);
        confusing.performClick();
        AppDriver.idleUntil(() -> v.getString(R.string.slide_view_action_menu_notconfusing).equals(confusing.getLabelText()));
        assertTrue(confusedIcon.isShown());
        assertTrue(confused("lesson-both"));

        menu.open(false);
        bookmark.performClick();
        AppDriver.idleUntil(() -> v.getString(R.string.slide_view_action_menu_unbookmark).equals(bookmark.getLabelText()) && bookmarkIcon.isShown());
        assertEquals(bookmarks + 1, marks("bookmarks", "lesson-both").size());
        // The bookmark is taken at the current playback time, which is still under 30,000 ms this
        // early in the lesson.
        assertTrue(marks("bookmarks", "lesson-both").get(bookmarks).get("timestamp").getAsInt() < 30_000);

        menu.open(false);
        confusing.performClick();
        AppDriver.idleUntil(() -> v.getString(R.string.slide_view_action_menu_confusing).equals(confusing.getLabelText()));
        assertFalse(confusedIcon.isShown());
        assertFalse(confused("lesson-both"));
        menu.open(false);
        bookmark.performClick();
        AppDriver.idleUntil(() -> v.getString(R.string.slide_view_action_menu_bookmark).equals(bookmark.getLabelText()) && !bookmarkIcon.isShown());
        // Tapping the action again removes the bookmark, so the count returns to its value before
        // the test.
        assertEquals(bookmarks, marks("bookmarks", "lesson-both").size());
    }

    @Test
    public void ownNoteShowsInTheNotebookWhereTapSeeksToItAndLongPressEditsAndDeletesIt() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-both", 0).get();
        Player p = player(v);
        // Paused, so the note's timestamp must equal this exact position.
        v.findViewById(R.id.exo_pause).performClick();
        long at = p.getCurrentPosition();
        String text = "Osmosis " + System.nanoTime();
        String edited = text + " edited";

        ((FloatingActionMenu) v.findViewById(R.id.video_view_student_action_menu)).open(false);
        v.findViewById(R.id.video_view_student_action_menu_note).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getColor(R.color.foreground_light_blue), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        // Selects the text option before filling its box.
        dialog.findViewById(R.id.dialog_note_radio_text).performClick();
        ((EditText) dialog.findViewById(R.id.dialog_note_radio_edittext)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(() -> v.findViewById(R.id.video_view_notification_note).isShown());
        assertEquals(at, note(text).get("timestamp").getAsLong());

        assertTrue(shadowOf(v).clickMenuItem(R.id.action_video_study_guide));
        SlidingLayer notebook = v.findViewById(R.id.videoQuickRefreshSlideout);
        assertFalse(notebook.isClosed());
        // The notebook must open below the toolbar, not under it.
        assertTrue(notebook.getTop() >= v.findViewById(R.id.videoViewToolbar).getBottom());
        ListView list = v.findViewById(R.id.videoQuickList);
        AppDriver.idleUntil(() -> row(list, text) >= 0);
        // Seeks away to 1,900 ms first, so the row tap's seek back to the note can be seen.
        v.dispatchSeekTo(p, p.getCurrentWindowIndex(), 1900);
        list.performItemClick(list.getChildAt(row(list, text)), row(list, text), 0);
        assertEquals(at, p.getCurrentPosition());

        // Calls the long-click listener directly, because ListView has no performItemLongClick.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row(list, text)), row(list, text), 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText box = edit.findViewById(R.id.dialog_note_radio_edittext);
        assertEquals(text, box.getText().toString());
        box.setText(edited);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(() -> row(list, edited) >= 0);
        // Editing the text keeps the note's original timestamp.
        assertEquals(at, note(edited).get("timestamp").getAsLong());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row(list, edited)), row(list, edited), 0);
        // The neutral button deletes the note.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idleUntil(() -> row(list, edited) < 0);
        assertEquals(null, note(edited));

        // The same menu item toggles the notebook closed again.
        assertTrue(shadowOf(v).clickMenuItem(R.id.action_video_study_guide));
        assertTrue(notebook.isClosed());
    }

    @Test
    public void instructorSeesTheConfusionCountOfTheCurrentScene() throws Exception {
        AppDriver.signedIn("instructor@lecture.example");
        VideoViewActivity v = open("lesson-video", 0).get();
        // Expected count: confusion rows from every user for this lesson at scene 0.
        long expected = 0;
        for (JsonElement e : state().getAsJsonArray("videoConfusion")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("lessonId").getAsString().equals("lesson-video") && c.get("scene").getAsInt() == 0) expected++;
        }
        String count = String.valueOf(expected);
        PlayerView playerView = v.findViewById(R.id.player_view);
        Toolbar toolbar = v.findViewById(R.id.videoViewToolbar);

        AppDriver.idleUntil(() -> {
            playerView.hideController();
            playerView.showController();
            TextView shown = toolbar.getMenu().findItem(R.id.action_video_confusion).getActionView().findViewById(R.id.actionbar_confusion_text);
            return count.equals(shown.getText().toString());
        });
        TextView shown = toolbar.getMenu().findItem(R.id.action_video_confusion).getActionView().findViewById(R.id.actionbar_confusion_text);
        assertEquals(Color.BLACK, shown.getCurrentTextColor());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // An instructor gets the count in the toolbar but not the student action menu.
        assertEquals(View.GONE, v.findViewById(R.id.video_view_student_action_menu).getVisibility());
    }

    @Test
    public void settingsSheetSetsQualityCaptionsAndSpeedAndSwapChangesTheAngle() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-video", 0).get();
        Player p = player(v);
        View settings = v.findViewById(R.id.videoSettings);

        settings.performClick();
        chooseInSheet(R.id.mnu_video_settings_quality);
        chooseInSheet(R.id.mnu_video_settings_quality_hd);
        AppDriver.idleUntil(() -> "hd_primary.mp4".equals(playing(v)));
        v.findViewById(R.id.videoSwap).performClick();
        // Swap keeps HD and switches to the secondary file.
        AppDriver.idleUntil(() -> "hd_secondary.mp4".equals(playing(v)));
        settings.performClick();
        chooseInSheet(R.id.mnu_video_settings_quality);
        chooseInSheet(R.id.mnu_video_settings_quality_audio);
        AppDriver.idleUntil(() -> "audio.m4a".equals(playing(v)));

        settings.performClick();
        chooseInSheet(R.id.mnu_video_settings_cc);
        // The captions item toggles: the first pick shows the subtitle view and the second hides
        // it.
        assertEquals(View.VISIBLE, v.findViewById(com.google.android.exoplayer2.R.id.exo_subtitles).getVisibility());
        settings.performClick();
        chooseInSheet(R.id.mnu_video_settings_cc);
        assertEquals(View.GONE, v.findViewById(com.google.android.exoplayer2.R.id.exo_subtitles).getVisibility());

        settings.performClick();
        chooseInSheet(R.id.mnu_video_settings_speed);
        chooseInSheet(R.id.mnu_video_settings_speed_1p5);
        assertEquals(1.5f, p.getPlaybackParameters().speed, 0.001f);
        // Changing speed also shows a toast naming the new speed.
        assertEquals(v.getString(R.string.mnu_video_settings_speed) + " 1.5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSlidesMenuOpensTheLessonsSlideDeck() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-both", 0).get();
        Toolbar toolbar = v.findViewById(R.id.videoViewToolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_view_slides).isVisible());

        assertTrue(shadowOf(v).clickMenuItem(R.id.action_view_slides));
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so polling skips intents without
        // a component until the explicit one arrives.
        AppDriver.idleUntil(() -> (next[0] = shadowOf(v).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(SlideDeckGridActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("lesson-both", next[0].getStringExtra("lessonId"));
        assertTrue(next[0].getBooleanExtra("fromVideo", false));
    }

    @Test
    public void theSlidesMenuWithAnExpiredSignInLeadsToSignIn() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-both", 0).get();
        // A token the server no longer accepts, so the next request sees expired credentials.
        ApplicationContext.setAccessToken("token-revoked");

        assertTrue(shadowOf(v).clickMenuItem(R.id.action_view_slides));
        CourseListTest.dialogSaying(v.getString(R.string.CredExpired)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Runs the dialog's click handling before checking that sign-in opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.startedScreens(v).contains(LoginActivity.class.getName()));
    }

    @Test
    public void theSlidesMenuWhoseDeckCannotBeFetchedClosesTheWaitDialog() throws Exception {
        AppDriver.signedIn(null);
        VideoViewActivity v = open("lesson-both", 0).get();

        AppDriver.serverUnreachable(() -> {
            assertTrue(shadowOf(v).clickMenuItem(R.id.action_view_slides));
            // Waits, still cut off from the server, until the wait dialog closes after the failed
            // fetch.
            AppDriver.waitDialogCloses();
        });
        assertFalse(AppDriver.startedScreens(v).contains(SlideDeckGridActivity.class.getName()));
    }

    @Test
    public void audioQualityOnALessonWithoutAudioKeepsTheVideo() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        // Lists the term holding World History-02 before the player opens its lesson.
        CourseListTest.drawer(courses, "Fall 2025");
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(courses).contains("World History-02"));
        VideoViewActivity v = open("lesson-history", 0).get();
        String video = playing(v);

        v.findViewById(R.id.videoSettings).performClick();
        chooseInSheet(R.id.mnu_video_settings_quality);
        chooseInSheet(R.id.mnu_video_settings_quality_audio);
        shadowOf(Looper.getMainLooper()).idle();

        // With no audio track, picking audio keeps the same video file loaded and ready.
        assertEquals(video, playing(v));
        assertEquals(Player.STATE_READY, player(v).getPlaybackState());
    }

    @Test
    public void aNewIntentForAnotherLessonPlaysThatLesson() throws Exception {
        AppDriver.signedIn(null);
        ActivityController<VideoViewActivity> screen = open("lesson-video", 0);
        VideoViewActivity v = screen.get();
        assertEquals("Cells and Membranes", v.getTitle().toString());

        // Delivers the new intent between pause and resume, the order the platform uses when it
        // reuses a running activity.
        screen.pause().newIntent(new Intent(v, VideoViewActivity.class)
                .putExtra("lessonId", "lesson-both").putExtra("sectionId", "section-bio-01")).resume();

        // The same activity instance must load and play the second lesson.
        AppDriver.idleUntil(() -> player(v) != null && player(v).getPlaybackState() == Player.STATE_READY);
        assertEquals("Genetics", v.getTitle().toString());
    }

    @Test
    public void playingKeepsTheForegroundNotificationUntilThePlayerIsReleased() throws Exception {
        AppDriver.signedIn(null);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<VideoViewActivity> screen = open("lesson-video", 0);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundMedia.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds the service
        // from that intent and starts it itself.
        BackgroundMedia service = Robolectric.buildService(BackgroundMedia.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Playing 'Cells and Membranes'", shadowOf(shown).getContentText().toString());

        screen.pause().stop().destroy();
        // Destroying the screen stops the service.
        assertEquals(BackgroundMedia.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationRationaleShowsOnThePlayerAndAsksAgain() throws Exception {
        AppDriver.signedIn(null);
        // Makes the platform report that a rationale should be shown for notifications.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        VideoViewActivity v = open("lesson-video", 0).get();

        String rationale = v.getString(R.string.permission_notification_rationale);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(v).contains(rationale));
        // The snackbar's action must ask for POST_NOTIFICATIONS again.
        v.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(v).getLastRequestedPermission().requestedPermissions[0]);
    }
}
