/*
 * Tests downloading a lesson's video for offline use and playing it back, driving real screens
 * under Robolectric against the stub server whose files sit under MEDIA. Each test signs in
 * through AppDriver, opens the biology lesson list, and picks items from a lesson row's settings
 * sheet with choose(). Downloads are checked on disk: decrypt() reads a stored video back through
 * the app's EncryptedFileDataSource and compares it with the served bytes. The offline tests first
 * download, then switch the course list to offline from its drawer and open the lesson list again.
 * The helpers share the courses field, which biologyLessons() sets and offlineLessons() reads, so
 * biologyLessons() must run first.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.material.navigation.NavigationView;
import com.pelrifen.echoupload.media.EncryptedFileDataSource;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushMedia;
import com.pelrifen.echoupload.networking.EncryptedDownload;

import co.uk.rushorm.core.RushSearch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }
    /**
     * Folder of the stub server's served media, read straight from disk so downloads can be
     * compared with the original bytes.
     */
    private static final String MEDIA = "stubs/server/data/echo-media/media/";
    private static final String WEEK1 = "Week 1: Cells and Membranes";

    @Test
    public void videoOneDownloadsEncryptedWithCaptionsAndCover() throws Exception {
        Activity lessons = biologyLessons();
        choose(settingsSheet(lessons, WEEK1), R.string.activity_lesson_list_bottomsheet_one_video);
        String done = lessons.getString(R.string.activity_lesson_list_download_complete);
        // The download runs in the background; the completion toast is the signal that the files
        // are written.
        AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        File folder = EncryptedDownload.getLessonDownloadPath(lessons, "lesson-video");
        File[] files = folder.listFiles();
        // The download folder must hold exactly one file: the encrypted video.
        assertEquals(1, files.length);
        byte[] served = Files.readAllBytes(Paths.get(MEDIA + "hd_primary.mp4"));
        assertArrayEquals(served, decrypt(files[0], 0));
        // Reading from offset 4099 checks seeking inside the encrypted file; 4099 = 256 × 16 + 3,
        // so the read starts 3 bytes into an AES block rather than on a block boundary.
        assertArrayEquals(Arrays.copyOfRange(served, 4099, served.length), decrypt(files[0], 4099));
        assertArrayEquals(Files.readAllBytes(Paths.get(MEDIA + "captions.vtt")),
                Files.readAllBytes(Paths.get(EncryptedDownload.getCaptionFileLocation(lessons, "lesson-video"))));
        // The cover image only has to exist and be non-empty; its content is not compared.
        assertTrue(EncryptedDownload.getPreviewFile(lessons, "lesson-video").length() > 0);
        assertEquals(View.VISIBLE, row(lessons, WEEK1).findViewById(R.id.list_lesson_offline_area).getVisibility());
    }

    @Test
    public void cancelRemovesThePartialDownload() throws Exception {
        Activity lessons = biologyLessons();
        choose(settingsSheet(lessons, WEEK1), R.string.activity_lesson_list_bottomsheet_one_video);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lessons.getString(R.string.activity_lesson_list_progressbar_message), shadowOf(progress).getMessage().toString());
        // Pressing the progress dialog's negative button cancels the download while it is still
        // running.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        String cancelled = lessons.getString(R.string.activity_lesson_list_download_cancel);
        AppDriver.idleUntil(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
        // After a cancel the whole lesson folder is gone, not just the partial video file.
        assertFalse(EncryptedDownload.getLessonDownloadPath(lessons, "lesson-video").exists());
    }

    @Test
    public void failedDownloadShowsTheErrorAndLeavesNoFolder() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        RushLesson lesson = new RushSearch().whereId("lesson-video").findSingle(RushLesson.class);
        // Pointing every media URL at a "-removed.mp4" name makes the stub server answer 404 for
        // the video.
        for (RushMedia media : lesson.mediaFiles) media.s3url = media.s3url.replace(".mp4", "-removed.mp4");
        lesson.save();
        // The lesson list opens only after the changed lesson is saved, so the download uses the
        // broken URLs.
        Activity lessons = lessonsOf(courses);
        choose(settingsSheet(lessons, WEEK1), R.string.activity_lesson_list_bottomsheet_one_video);

        // The dialog text is the app's error prefix followed by the HTTP reason phrase "Not
        // Found".
        String failed = lessons.getString(R.string.activity_lesson_list_download_error) + "Not Found";
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(EncryptedDownload.getLessonDownloadPath(lessons, "lesson-video").exists());
    }

    @Test
    public void lessonWithoutVideoOffersOnlyTheNoMediaInfo() throws Exception {
        Activity lessons = biologyLessons();
        Dialog sheet = settingsSheet(lessons, "Week 2: Photosynthesis");
        // A lesson without video gets a sheet with exactly one item, the no-media entry chosen
        // next.
        assertEquals(1, ((AdapterView<?>) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)).getCount());
        choose(sheet, R.string.lesson_list_settings_no_media);

        assertEquals(lessons.getString(R.string.activity_lesson_list_alert_no_media),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void removeAllDeletesTheLessonsFiles() throws Exception {
        Activity lessons = biologyLessons();
        download(lessons, R.string.activity_lesson_list_bottomsheet_one_video);
        choose(settingsSheet(lessons, WEEK1), R.string.lesson_list_settings_remove_all);
        // The positive button confirms the removal; idling the main looper then runs the deletion
        // and the row update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(EncryptedDownload.getLessonDownloadPath(lessons, "lesson-video").exists());
        assertFalse(EncryptedDownload.getPreviewFile(lessons, "lesson-video").exists());
        assertFalse(new File(EncryptedDownload.getCaptionFileLocation(lessons, "lesson-video")).exists());
        // The offline marker goes from VISIBLE after a download to INVISIBLE after removal, not
        // GONE.
        assertEquals(View.INVISIBLE, row(lessons, WEEK1).findViewById(R.id.list_lesson_offline_area).getVisibility());
    }

    @Test
    public void offlineTheListShowsOnlyDownloadedLessons() throws Exception {
        download(biologyLessons(), R.string.activity_lesson_list_bottomsheet_one_video);

        List<String> texts = AppDriver.visibleTexts(offlineLessons());
        assertTrue(texts.contains(WEEK1));
        // Only the week with a download stays listed offline; the other two weeks are absent.
        assertFalse(texts.contains("Week 2: Photosynthesis"));
        assertFalse(texts.contains("Week 3: Genetics"));
    }

    @Test
    public void offlinePlaybackResumesSwapsAndSetsCaptionsAndSpeed() throws Exception {
        Activity lessons = biologyLessons();
        download(lessons, R.string.activity_lesson_list_bottomsheet_one_video);
        // A second download adds another video, so the folder holds two files for the swap button
        // to switch between.
        download(lessons, R.string.lesson_list_settings_download_two);
        RushLesson watched = new RushSearch().whereId("lesson-video").findSingle(RushLesson.class);
        // A saved playback time of 1500 ms makes the offline player start from there instead of
        // from zero.
        watched.videoPlaybackTime = 1500;
        watched.save();

        Activity offline = offlineLessons();
        View week1 = row(offline, WEEK1);
        ListView list = (ListView) week1.getParent();
        // Drains every start request recorded so far, so the next started activity read afterwards
        // is the one this row click starts.
        while (shadowOf(offline).getNextStartedActivity() != null) { }
        list.performItemClick(week1, list.getPositionForView(week1), 0);
        Activity video = AppDriver.next(offline);
        Player player = ((PlayerView) video.findViewById(R.id.offlinePlayerView)).getPlayer();
        AppDriver.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // The player seeks to the saved 1500 ms before reaching READY, so the position is at least
        // that.
        assertTrue(player.getCurrentPosition() >= 1500);
        // The player's time display rounds to whole seconds, so 1500 ms shows as "00:02".
        assertTrue(AppDriver.visibleTexts(video).contains("00:02"));

        View subtitles = video.findViewById(com.google.android.exoplayer2.R.id.exo_subtitles);
        // Captions start hidden; choosing caption_off makes the subtitle view VISIBLE and
        // caption_on makes it GONE again.
        assertEquals(View.GONE, subtitles.getVisibility());
        video.findViewById(R.id.videoSettings).performClick();
        choose(ShadowDialog.getLatestDialog(), R.string.mnu_video_settings_caption_off);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        video.findViewById(R.id.videoSettings).performClick();
        choose(ShadowDialog.getLatestDialog(), R.string.mnu_video_settings_caption_on);
        assertEquals(View.GONE, subtitles.getVisibility());

        video.findViewById(R.id.videoSettings).performClick();
        // Speed is a two-step menu: "Speed Normal" opens a second sheet where "2x" is chosen,
        // giving the toast "Speed 2.0" and a player speed of 2.
        choose(ShadowDialog.getLatestDialog(), "Speed Normal");
        choose(ShadowDialog.getLatestDialog(), "2x");
        assertEquals("Speed 2.0", ShadowToast.getTextOfLatestToast());
        assertEquals(2f, player.getPlaybackParameters().speed, 0f);

        String first = player.getCurrentMediaItem().playbackProperties.uri.getLastPathSegment();
        video.findViewById(R.id.videoSwap).performClick();
        String second = player.getCurrentMediaItem().playbackProperties.uri.getLastPathSegment();
        // The folder's two file names must equal the set {first, second}, so the swap moved to the
        // other file and not to the same one.
        assertEquals(new HashSet<>(Arrays.asList(EncryptedDownload.getLessonDownloadPath(video, "lesson-video").list())),
                new HashSet<>(Arrays.asList(first, second)));
        AppDriver.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // After the swap the player again reaches READY with no error and still carries a caption
        // track.
        assertNull(player.getPlayerError());
        assertTrue(AppDriver.hasCaptionTrack(player));
    }

    // ---------------------------------------------------------------- helpers

    private CourseListActivity courses;

    /** Signs the student in and opens Introduction to Biology's lesson list once it shows lessons. */
    private Activity biologyLessons() throws Exception {
        // Kept in the field so offlineLessons() can later open the drawer of this same course
        // list.
        courses = AppDriver.signedIn(null);
        return lessonsOf(courses);
    }

    private static Activity lessonsOf(CourseListActivity courses) {
        ListView list = courses.findViewById(R.id.selectCourseList);
        View course = row(courses, "Introduction to Biology-01");
        // The course row is found by its visible text and clicked at its real adapter position, as
        // a tap would.
        list.performItemClick(course, list.getPositionForView(course), 0);
        Activity lessons = AppDriver.next(courses);
        // The lesson list loads asynchronously; waiting for the WEEK1 row makes row() and
        // settingsSheet() work on a filled list.
        AppDriver.idleUntil(() -> find(lessons.getWindow().getDecorView(), WEEK1) != null);
        return lessons;
    }

    /** The list row (a ListView child) showing TEXT. */
    private static View row(Activity activity, String text) {
        // If no view shows the text, find() returns null and the climb below fails with a
        // NullPointerException.
        View v = find(activity.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose whole text equals TEXT exactly;
        // partial matches don't count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the settings icon of the row showing LESSON and returns the sheet it opens. */
    private static Dialog settingsSheet(Activity lessons, String lesson) {
        row(lessons, lesson).findViewById(R.id.list_lesson_settings).performClick();
        // The sheet is read as the newest dialog Robolectric recorded, so it must be the last
        // dialog opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Downloads the lesson WEEK1's video from the settings sheet item TITLE, and waits for the done toast. */
    private static void download(Activity lessons, int title) {
        choose(settingsSheet(lessons, WEEK1), title);
        String done = lessons.getString(R.string.activity_lesson_list_download_complete);
        AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts stops a later wait for the same completion message from passing on
        // this download's old toast.
        ShadowToast.reset();
    }

    /** Goes offline from the course list's drawer and opens Introduction to Biology's offline lesson list. */
    private Activity offlineLessons() {
        NavigationView drawer = courses.findViewById(R.id.course_view_nav_menu);
        // Clearing these means the starts read after the drawer action come only from that action.
        while (shadowOf(courses).getNextStartedActivity() != null) { } // the permission requests seen so far
        drawer.getMenu().performIdentifierAction(5, 0);
        // The drawer action leads through two started screens before the course list whose lessons
        // are then opened.
        return lessonsOf(AppDriver.courseList(AppDriver.next(AppDriver.next(courses))));
    }

    private static void choose(Dialog sheet, int title) {
        // Resolves the string resource against the dialog's own context, then matches by title
        // text.
        choose(sheet, sheet.getContext().getString(title));
    }

    /** Taps the sheet's item titled TITLE. */
    private static void choose(Dialog sheet, String title) {
        AdapterView<?> grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(((MenuItem) grid.getItemAtPosition(i)).getTitle().toString())) {
                // A fresh row view is built for position i because the grid's children may not be
                // laid out yet; the click then reaches the sheet's item listener with the item's
                // real position and id.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getItemIdAtPosition(i));
                return;
            }
        }
        // A missing title fails the test with the title in the message rather than silently doing
        // nothing.
        throw new AssertionError("no item " + title);
    }

    /** The plain bytes of a downloaded file from FROM on, read through the app's EncryptedFileDataSource. */
    private static byte[] decrypt(File file, long from) throws Exception {
        // The AES-128 key is the first 16 bytes of the SHA-1 digest of the file's name; the same
        // bytes also serve as the CTR IV. The comparison with the served bytes only passes if the
        // app encrypted with this same key and IV.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(file.getName().getBytes(StandardCharsets.UTF_8)), 16);
        EncryptedFileDataSource source = new EncryptedFileDataSource(Cipher.getInstance("AES/CTR/NoPadding"),
                new SecretKeySpec(key, "AES"), new IvParameterSpec(key), null);
        // C.LENGTH_UNSET asks the data source to read from FROM to the end of the file.
        source.open(new DataSpec(Uri.fromFile(file), from, C.LENGTH_UNSET));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 1000-byte buffer is not a multiple of the 16-byte AES block, so reads repeatedly end
        // and start mid-block.
        byte[] buffer = new byte[1000];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, n);
        source.close();
        // The output holds only the bytes from FROM on, so with FROM = 4099 it is 4099 bytes
        // shorter than the served file.
        return out.toByteArray();
    }
}
