/*
 * Drives the video upload flow under Robolectric: picking a device video, recording one, receiving
 * shared videos, opening the upload settings screen, publishing and watching the upload list. Each
 * test reads videos from the media provider that device() registers. Tests that publish then read
 * the server's recorded state through state() and upload() to check what arrived. The helpers
 * publish() and uploading() build the intent the picker sends, tap Publish and return the upload
 * list screen, so later steps act on that screen. settle() runs after every test to wait out the
 * app's background work before the next test starts.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.utils.Logger;
import com.pelrifen.echoupload.networking.amazon.FileUpload;
import com.pelrifen.echoupload.utils.TextFormat;
import com.pelrifen.stubs.DeviceMediaStore;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the thumbnail check relies on when
 * it compares images with sameAs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }


    /**
     * The media provider for the current test. add() returns a content Uri for a new video, file()
     * maps such a Uri back to its file on disk, and record() fills a Uri the camera was given.
     */
    private DeviceMediaStore media;

    /**
     * Runs before every test, so each test starts with this provider, granted video access and a
     * camera.
     */
    @Before
    public void device() throws Exception {
        AppDriver.nativeRuntimeReady();
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to this
        // provider.
        media = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // Granted up front so screens that list videos go straight to the list; the drawer test
        // revokes it to reach the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Makes the device report a camera for the record-button test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void drawerUploadListsTheDeviceVideosAndOpensTheTappedOne() throws Exception {
        CourseListActivity courses = AppDriver.signedIn(null);
        // The nanoTime suffix makes the name unique, so lookups by name never match a row left by
        // another test.
        Uri video = media.add("lecture-" + System.nanoTime() + ".mp4");
        // Revoked after sign-in, so opening the picker has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);

        NavigationView drawer = courses.findViewById(R.id.course_view_nav_menu);
        assertTrue(drawer.getMenu().performIdentifierAction(1, 0));
        Activity select = AppDriver.next(courses);
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        // The picker must ask for exactly one permission, READ_MEDIA_VIDEO.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_VIDEO), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then hands the result to the activity.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        RecyclerView grid = select.findViewById(R.id.selectVideoList);
        // One row, because this test's provider holds only the video added above.
        AppDriver.idleUntil(() -> grid.getChildCount() == 1);
        SwipeRefreshLayout refresh = select.findViewById(R.id.selectVideoListRefresh);
        CourseListTest.swipe(refresh);
        // After a pull-to-refresh the spinner must stop, and the grid must still hold that single
        // row rather than a second copy.
        assertFalse(refresh.isRefreshing());
        AppDriver.idleUntil(() -> grid.getChildCount() == 1);
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.listVideoThumbnail);
        Bitmap own = BitmapFactory.decodeFile(DeviceMediaStore.THUMBNAIL);
        // Waits until the row's ImageView holds a bitmap with the same pixels as the provider's
        // thumbnail file.
        AppDriver.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(own));
        assertTrue(AppDriver.visibleTexts(select).contains(TextFormat.getVideoTimeFormat().format(DeviceMediaStore.RECORDED)));

        thumbnail.performClick();
        Activity settings = AppDriver.next(select);
        assertEquals(UploadSettingsActivity.class, settings.getClass());
        // The grid addresses rows through EXTERNAL_CONTENT_URI ("external"), whatever volume it listed.
        assertEquals(video.toString().replace("external_primary", "external"),
                shadowOf((VideoView) settings.findViewById(R.id.pubVideoPlayer)).getVideoURIString());
        List<String> texts = AppDriver.visibleTexts(settings);
        assertTrue(texts.toString(), texts.contains(TextFormat.getVideoTimeFormat().format(DeviceMediaStore.RECORDED)));
        // The clip's duration, shown as minutes and seconds.
        assertTrue(texts.toString(), texts.contains("00:02"));
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.activity_publish_video_slow_mobile_warning)));
    }

    @Test
    public void recordButtonGoesThroughTheCameraToTheUploadScreen() throws Exception {
        Activity select = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();

        select.findViewById(R.id.select_video_view_fab).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The platform treats quality 1 as high. The 0 default makes the check fail if the extra
        // is missing.
        assertEquals(1, camera.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        // Writes a recording to the Uri the app gave the camera, as a camera app would, before the
        // result is delivered.
        media.record(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        Activity settings = AppDriver.next(select);
        // A recording gets a generated name such as camera-12345.mp4.
        assertTrue(settings.getIntent().getStringExtra("videoFilename").matches("camera-\\d+\\.mp4"));
        assertTrue(AppDriver.visibleTexts(settings).contains(TextFormat.getVideoTimeFormat().format(DeviceMediaStore.RECORDED)));
        RecyclerView grid = select.findViewById(R.id.selectVideoList);
        // Back on the picker, the new recording now shows in the grid.
        AppDriver.idleUntil(() -> grid.getChildCount() == 1);
    }

    @Test
    public void sharedVideoOpensTheUploadScreen() throws Exception {
        Uri video = media.add("shared-" + System.nanoTime() + ".mp4");
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video);

        Activity settings = Robolectric.buildActivity(UploadSettingsActivity.class, share).setup().get();

        // A shared Uri is played exactly as given, unlike the grid's rewritten Uri.
        assertEquals(video.toString(), shadowOf((VideoView) settings.findViewById(R.id.pubVideoPlayer)).getVideoURIString());
        assertTrue(AppDriver.visibleTexts(settings).contains(TextFormat.getVideoTimeFormat().format(DeviceMediaStore.RECORDED)));
    }

    @Test
    public void sharedVideoThatIsGoneIsReportedUnavailable() throws Exception {
        // No video was added to the provider, so this id matches no row.
        Uri gone = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 999);
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, gone);

        Activity settings = Robolectric.buildActivity(UploadSettingsActivity.class, share).setup().get();

        AlertDialog unavailable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.activity_publish_media_unavailable_message), shadowOf(unavailable).getMessage().toString());
    }

    @Test
    public void sharingSeveralVideosWarnsThenTakesTheFirst() throws Exception {
        Uri first = media.add("first-" + System.nanoTime() + ".mp4");
        Uri second = media.add("second-" + System.nanoTime() + ".mp4");
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(first, second)));

        Activity settings = Robolectric.buildActivity(UploadSettingsActivity.class, share).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.activity_publish_unsupported_files_message), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's click handling finishes before the screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting the warning keeps the screen open on the first video and ignores the second.
        assertFalse(settings.isFinishing());
        assertEquals(first.toString(), shadowOf((VideoView) settings.findViewById(R.id.pubVideoPlayer)).getVideoURIString());
        assertTrue(AppDriver.visibleTexts(settings).contains(TextFormat.getVideoTimeFormat().format(DeviceMediaStore.RECORDED)));
    }

    @Test
    public void uploadListBrieflyCoveredStopsRefreshingWhenClosed() throws Exception {
        ActivityController<UploadMediaActivity> uploads = Robolectric.buildActivity(UploadMediaActivity.class).setup();

        // Resumed and paused again to mimic a brief cover before the screen closes.
        uploads.pause().resume().pause().stop().destroy();

        // Waits for the app's background work to end, which a refresher left running never does.
        AppDriver.settle();
    }

    @Test
    public void publishUploadsToS3AndPublishesTheFile() throws Exception {
        AppDriver.signedIn(null);
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // Replaces the API client with one whose logger copies every line into log, so the test
        // can check what was logged.
        ApplicationContext.setApiComm(new PrivateSDK(ApplicationContext.getContext(), ApplicationContext.getContext().getPrefsName(),
                "https://" + ApplicationContext.AlpBaseUri, ApplicationContext.AlpInstitutionId, ApplicationContext.AlpInstitutionUserId,
                new Logger() {
                    @Override
                    public void logString(String message) {
                        log.add(message);
                    }
                }));
        String name = "publish-" + System.nanoTime() + ".mp4";
        Activity uploads = publish(media.add(name), name);
        String done = uploads.getString(R.string.upload_media_activity_status_complete);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(uploads).contains(done));
        assertTrue(AppDriver.visibleTexts(uploads).contains(name));

        JsonObject[] published = new JsonObject[1];
        // The upload row can reach the server after the screen shows complete, so the test polls.
        // The one-element array lets the lambda hand back the row it found.
        AppDriver.idleUntil(() -> (published[0] = upload(name)) != null);
        String object = published[0].get("object").getAsString();
        // Expected key: the upload prefix, the institution id, a 36-character id of hex digits and
        // dashes, then the file name.
        assertTrue(object, object.matches("echo-uploads/" + ApplicationContext.AlpInstitutionId + "/[0-9a-f-]{36}/" + name));
        // add() fills the video from the CLIP file, so its bytes are what the server should hold.
        byte[] bytes = Files.readAllBytes(Paths.get(DeviceMediaStore.CLIP));
        assertEquals(bytes.length, published[0].get("objectSize").getAsInt());
        assertEquals("video/mp4", published[0].getAsJsonObject("fileBlob").get("mimetype").getAsString());
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                state().getAsJsonObject("s3Objects").getAsJsonObject(object).get("sha256").getAsString());
        assertTrue(log.contains("*** Resource Uri: https://lecture.example/api/v1/upload_config"));
        // No logged line may include the secret access key's field name.
        assertFalse(log.toString(), log.stream().anyMatch(line -> line.contains("secretAccessKey")));
    }

    @Test
    public void tappingARunningUploadCancelsItAndTheButtonStartsAnother() throws Exception {
        AppDriver.signedIn(null);
        String name = "long-" + System.nanoTime() + ".mp4";
        // 64 << 20 is 67,108,864 bytes, big enough that the upload is still running when its row
        // is tapped.
        Activity uploads = uploading(name, 64 << 20);
        ListView list = uploads.findViewById(R.id.uploadingList);

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(uploads.getString(R.string.upload_media_question_body_cancel), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String cancelled = uploads.getString(R.string.upload_media_activity_status_cancelled);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(uploads).contains(cancelled));
        // Cancelling must leave no published upload and no stored S3 object with this name.
        assertNull(upload(name));
        assertFalse(state().getAsJsonObject("s3Objects").keySet().stream().anyMatch(k -> k.endsWith(name)));

        uploads.findViewById(R.id.uploadAnotherFAB).performClick();
        assertEquals(SelectVideoActivity.class, AppDriver.next(uploads).getClass());
        // Upload Another opens the picker and finishes the upload list.
        assertTrue(uploads.isFinishing());
    }

    @Test
    public void anUploadWhoseConnectionDropsWaitsForTheNetworkAndCompletesWhenItIsBack() throws Exception {
        // As in a new process: a handler left by an earlier test would watch that test's network.
        ReflectionHelpers.setStaticField(TransferNetworkLossHandler.class, "transferNetworkLossHandler", null);
        AppDriver.signedIn(null);
        String name = "dropped-" + System.nanoTime() + ".mp4";
        // 16 << 20 is 16,777,216 bytes, so the drop lands partway through the transfer.
        Activity uploads = uploading(name, 16 << 20);
        // Only once a part is under way: a drop before S3 has answered the upload's start ends it failed.
        ListView list = uploads.findViewById(R.id.uploadingList);
        AppDriver.idleUntil(() -> ((FileUpload) list.getItemAtPosition(0)).getUploadBytes() > 0);

        ConnectivityManager network = uploads.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        String waiting = uploads.getString(R.string.R_string_upload_media_activity_status_waiting_network);
        // The wait runs inside serverUnreachable, so the server is cut off as well as the reported
        // network.
        AppDriver.serverUnreachable(() -> AppDriver.idleUntil(() -> AppDriver.visibleTexts(uploads).contains(waiting)));
        shadowOf(network).setActiveNetworkInfo(connected);
        // The test sends CONNECTIVITY_ACTION itself so receivers learn the network is back.
        uploads.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String done = uploads.getString(R.string.upload_media_activity_status_complete);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(uploads).contains(done));
        JsonObject[] published = new JsonObject[1];
        AppDriver.idleUntil(() -> (published[0] = upload(name)) != null);
        String object = published[0].get("object").getAsString();
        // The stored object must have the full 16,777,216 bytes after the resumed transfer.
        assertEquals(16 << 20, state().getAsJsonObject("s3Objects").getAsJsonObject(object).get("size").getAsInt());
    }

    /** Publishes a recording NAME of SIZE bytes and returns the upload list once its row is uploading. */
    private Activity uploading(String name, int size) throws Exception {
        Uri video = media.add(name);
        // Grows or cuts the provider's file to exactly size bytes before publishing.
        try (RandomAccessFile recording = new RandomAccessFile(media.file(video), "rw")) {
            recording.setLength(size);
        }
        Activity uploads = publish(video, name);
        ListView list = uploads.findViewById(R.id.uploadingList);
        // Waits for the single row to show its progress bar, which marks a transfer in progress.
        AppDriver.idleUntil(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.listUploadProgressBar).getVisibility() == View.VISIBLE);
        return uploads;
    }

    /** Opens the upload screen as the picker does, taps Publish and returns the upload list it goes to. */
    private Activity publish(Uri video, String name) {
        // Builds the intent the picker would send: file path, display name, content Uri and type.
        Intent picked = new Intent(RuntimeEnvironment.getApplication(), UploadSettingsActivity.class)
                .putExtra("videoFile", media.file(video).getPath()).putExtra("videoFilename", name)
                .putExtra("videoContentUri", video.toString()).putExtra("VideoContentType", "mp4");
        Activity settings = Robolectric.buildActivity(UploadSettingsActivity.class, picked).setup().get();
        settings.findViewById(R.id.pubButtonPublish).performClick();
        Activity uploads = AppDriver.next(settings);
        assertEquals(UploadMediaActivity.class, uploads.getClass());
        return uploads;
    }

    /**
     * Returns the first upload row on the server with exactly this name, or null if there is none.
     * Any failure reaching or parsing the state becomes an AssertionError, so callers need not
     * handle checked exceptions.
     */
    private static JsonObject upload(String name) {
        try {
            for (JsonElement u : state().getAsJsonArray("uploads")) {
                if (name.equals(u.getAsJsonObject().get("name").getAsString())) return u.getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x turns a negative byte into its unsigned value, so -1 gives "ff" and 10 gives "0a".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Fetches the server's whole state as one JSON object. Each timeout is 10 seconds, so a server
     * that does not answer fails the call instead of hanging it.
     */
    private static JsonObject state() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://lecture.example/_stub/state").openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
