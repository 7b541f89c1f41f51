package com.pelrifen.echoupload;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.pelrifen.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Drives the app as its host would: runs the main looper while the app's worker threads answer. */
final class AppDriver {
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    private AppDriver() {
    }

    /**
     * Sets the host's native JNI class constants up on the main thread, as a device's system does before any app
     * thread runs. The native runtime sets them up on the first native call that needs them, and aborts the JVM
     * when two threads reach that set-up at once (a thumbnail and an image loading in the background). One decode
     * through a FileDescriptor does it.
     */
    static void nativeRuntimeReady() throws IOException {
        try (FileInputStream nothing = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(nothing.getFD());
        }
    }

    /** Runs the main looper until cond holds; fails after 30 s. */
    static void idleUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs STEPS while every connection to the server stand-in drops unanswered, as when the network fails mid-request. */
    static void serverUnreachable(Steps steps) throws Exception {
        System.setProperty("stubs.offline", "true");
        try {
            steps.run();
        } finally {
            System.clearProperty("stubs.offline");
        }
    }

    /** Waits until the wait dialog on screen has closed. */
    static void waitDialogCloses() {
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        idleUntil(() -> !wait.isShowing());
    }

    /** The class names of the screens FROM has started that the test has not taken yet. */
    static List<String> startedScreens(Activity from) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Recreates SCREEN, as a rotation does, and returns the new activity. */
    static Activity recreate(Activity screen) {
        for (ActivityController<? extends Activity> c : STARTED) {
            if (c.get() == screen) return c.recreate().get();
        }
        throw new AssertionError("screen not started here");
    }

    /** Whether PLAYER has the side-loaded WebVTT caption track among its tracks. */
    static boolean hasCaptionTrack(Player player) {
        TrackGroupArray groups = player.getCurrentTrackGroups();
        boolean captions = false;
        for (int g = 0; g < groups.length; g++) captions |= "text/vtt".equals(groups.get(g).getFormat(0).sampleMimeType);
        return captions;
    }

    /** Closes the screens the test started and lets the app's background requests end, so that none answers into the next test. */
    static void settle() throws Exception {
        for (ActivityController<? extends Activity> screen : STARTED) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // the test ended this screen itself
            }
        }
        STARTED.clear();
        Field field = ApplicationContext.class.getDeclaredField("_appThreadPool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Signs USER in from the launcher (the student when null) and returns the course list once it shows courses. */
    static CourseListActivity signedIn(String user) throws Exception {
        StubServer.start();
        Activity login = next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        signIn((LoginActivity) login, user);
        return courseList(next(login));
    }

    static CourseListActivity courseList(Activity screen) {
        ListView courses = screen.findViewById(R.id.selectCourseList);
        idleUntil(() -> courses.getChildCount() > 0);
        return (CourseListActivity) screen;
    }

    /** Waits for the activity to start another one, and starts it. */
    static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
            STARTED.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's part of sign-in: fetches the login page the WebView was given, and hands its redirect to the app's WebViewClient. */
    static void signIn(LoginActivity login, String user) throws Exception {
        WebView webView = login.findViewById(R.id.activity_login_webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(loginRedirect(login, user)));
    }

    /** The redirect the login page the WebView was given answers with for USER. */
    static String loginRedirect(LoginActivity login, String user) throws Exception {
        ShadowWebView shadow = shadowOf((WebView) login.findViewById(R.id.activity_login_webview));
        String page = shadow.getLastLoadedUrl() + (user == null ? "" : "&user=" + user);
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        assertNotNull("login page gave no redirect", redirect);
        return redirect;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The texts a person sees on the activity's screen. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window at 720x1280 into target/screens/NAME.png. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
