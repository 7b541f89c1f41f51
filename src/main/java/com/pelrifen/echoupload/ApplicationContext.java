/*
 * Application subclass holding process-wide state in static fields: login and institution values,
 * a lazily built PrivateSDK client, upload and term lists, and a shared thread pool. onCreate must
 * run first. It sets the static context that getAccessToken, ApiComm and saveUserData depend on,
 * loads the institution values from the "EchoUpload" preferences and builds the pool. It then
 * deletes the database if its version changed, and only after that starts Rush ORM. clearUserData
 * undoes a login by blanking stored preferences, resetting the statics and clearing the database.
 * ExoPlayer data source factories are built with the user agent captured at startup.
 */
package com.pelrifen.echoupload;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.core.RushCore;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.echoupload.model.LessonQuestionList;
import com.pelrifen.echoupload.model.db.RushBookmark;
import com.pelrifen.echoupload.model.db.RushBookmarkSlide;
import com.pelrifen.echoupload.model.db.RushBookmarkVideo;
import com.pelrifen.echoupload.model.db.RushCourse;
import com.pelrifen.echoupload.model.db.RushImage;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushMedia;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.model.db.RushSlideDeck;
import com.pelrifen.echoupload.model.db.RushTerm;
import com.pelrifen.echoupload.networking.amazon.FileUpload;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.EchoLogger;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("AccessStaticViaInstance")
public class ApplicationContext extends Application {
    protected String userAgent;
    /**
     * Assigned in onCreate before the database check, which logs through it.
     */
    public static EchoLogger ApiLogger;
    public static SectionToggles CurrentSectionToggles;

    /**
     * Set in onCreate. The static helpers that read preferences through getContext() throw
     * NullPointerException if called before then.
     */
    private static ApplicationContext _context;
    public static ApplicationContext getContext() {
        return _context;
    }


    public static boolean isOnline = true;
    /**
     * Both lists are created in onCreate and replaced, not cleared, by clearUserData, so
     * references taken earlier keep their old contents.
     */
    public static ArrayList<FileUpload> UploadList;
    public static ArrayList<String> TermsLoaded;

    public static final String AlpDebugRedirectHandler = "echoandroid://www.lecture.example";
    public static final String DebugClientId = "YOUR_DEBUG_CLIENT_ID";
    public static final String DebugClientIdShortLivedTokens = "YOUR_DEBUG_SHORT_LIVED_CLIENT_ID";
    public static final boolean isDebug = false;
    public static String AlpRedirectHandler = "echoandroid://lecture.example/callback";
    public static String ClientId = "YOUR_CLIENT_ID";

    /**
     * Hardcoded in onCreate rather than read from preferences.
     */
    public static String AlpBaseAuthnUri;
    public static String AlpBaseUri;
    public static String AlpInstitutionId;
    public static String AlpInstitutionUserId;
    public static String AlpUsername;
    public static String AlpInstitutionLogoUri;
    public static String AlpInstitutionName;
    public static String AlpInstitutionUserPubNubKey;
    public static PrivateSDK.UserRole AlpUserRole;
    /**
     * Never loaded from preferences: it starts empty and clearUserData empties it again.
     */
    public static String AlpActiveTerm = "";
    public static String AlpInstitutionPubNubSubscriber;
    public static String AlpInstitutionPubNubPublisher;
    public static String AlpInstitutionPubNubCipher;

    /**
     * Static, so setAppVersion on any instance changes it for the whole process, and the value is
     * not persisted.
     */
    private static String _appVersion = "3.1.20";
    private static final String PREFS_NAME = "EchoUpload";
    private static PrivateSDK _apiComm;
    private static ThreadPoolExecutor _appThreadPool;
    private static LessonQuestionList _currentLessonQuestions;

    /**
     * Builds the client once, on the first call after the base URI, access token, institution id
     * and user id are all non-empty. Until then it returns null and retries on each call, so
     * callers must check for null. Once built, the client is cached even if the token or ids later
     * change; clearUserData leaves it in place and only setApiComm replaces it. Calling before
     * onCreate throws, because AlpBaseUri and the context are still null.
     */
    public static PrivateSDK ApiComm() {
        if (_apiComm == null) {
            if (!AlpBaseUri.isEmpty() && !getAccessToken().isEmpty() && !AlpInstitutionId.isEmpty() && !AlpInstitutionUserId.isEmpty()) {
                _apiComm = new PrivateSDK(
                        ApplicationContext.getContext(),
                        ApplicationContext.getContext().getPrefsName(),
                        "https://" + AlpBaseUri,
                        AlpInstitutionId,
                        AlpInstitutionUserId,
                        ApiLogger
                );
            }
        }
        return _apiComm;
    }

    /**
     * Passing null makes the next ApiComm call rebuild the client from the current values.
     */
    public static void setApiComm(PrivateSDK privateSDK) {
        _apiComm = privateSDK;
    }

    /**
     * Writes the username and institution values only when ApiComm() returns a client, and that
     * call may build the client as a side effect. The access token, logo URI, role and PubNub key
     * are not written here.
     */
    public static void saveUserData() {
        if (ApiComm() != null) {
            SharedPreferences settings = ApplicationContext.getContext().getSharedPreferences(ApplicationContext.getContext().getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor preferences = settings.edit();
            preferences.putString("alpServerUsername", AlpUsername);
            preferences.putString("alpInstitutionId", AlpInstitutionId);
            preferences.putString("alpInstitutionName", AlpInstitutionName);
            preferences.putString("alpInstitutionUserId", AlpInstitutionUserId);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            preferences.apply();
        }
    }

    /**
     * Read from preferences on every call, never cached; returns an empty string when no token is
     * stored.
     */
    public static String getAccessToken() {
        SharedPreferences settings = ApplicationContext.getContext().getSharedPreferences(ApplicationContext.getContext().getPrefsName(), Context.MODE_PRIVATE);
        return settings.getString("alpAccessToken", "");
    }

    public static void setAccessToken(String token) {
        SharedPreferences settings = ApplicationContext.getContext().getSharedPreferences(ApplicationContext.getContext().getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferences = settings.edit();
        preferences.putString("alpAccessToken", token);
        // commit writes synchronously on the calling thread, so the token is on disk before this
        // returns.
        preferences.commit();
    }

    // Question Functions
    public static void setCurrentLessonQuestions(LessonQuestionList questions) {
        _currentLessonQuestions = questions;
    }

    /**
     * Lazily creates an empty list, so callers never get null, even after
     * setCurrentLessonQuestions(null).
     */
    public static LessonQuestionList getCurrentLessonQuestions() {
        if (_currentLessonQuestions != null) {
            return _currentLessonQuestions;
        }
        _currentLessonQuestions = new LessonQuestionList();
        return _currentLessonQuestions;
    }

    /**
     * Replaces the list instead of clearing it, so references handed out earlier keep their
     * questions.
     */
    public static void clearQuestionList() {
        _currentLessonQuestions = new LessonQuestionList();
    }

    /**
     * Runs the task on the pool, or on a new plain thread when the pool is shut down or already at
     * its maximum active threads. The active count is only an estimate, so the pool can still
     * reject a task once its 25-slot queue is full; the catch handles that. Example with 4
     * processors: the maximum is 9, so with 9 threads active the task gets its own thread. Calling
     * before onCreate throws NullPointerException, because the pool does not exist yet.
     */
    public static void submitRunnableTask(Runnable runnable) {
        try {
            if (_appThreadPool.isShutdown() || _appThreadPool.getActiveCount() == _appThreadPool.getMaximumPoolSize()) {
                Thread thread = new Thread(runnable);
                thread.start();
            } else {
                _appThreadPool.submit(runnable);
            }
        } catch (RejectedExecutionException ree) {
            // The rejection is reported to analytics before the fallback thread starts.
            Analytics.sendAnalyticData("Error", "ThreadPool", ree.getMessage());

            // If we can't add more threads to the pool, spawn an unmanaged thread.
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept for buildHttpDataSourceFactory, which sends it as the HTTP user agent.
        userAgent = Util.getUserAgent(this, "LectureApp");
        ApiLogger = new EchoLogger();

        // Must be set before any static helper that reads preferences, such as getAccessToken, is
        // used.
        _context = (ApplicationContext)getApplicationContext();

        // App Lists:
        UploadList = new ArrayList<>();
        TermsLoaded = new ArrayList<>();

        // Create App Threaded Execution
        int procs = Runtime.getRuntime().availableProcessors();
        ArrayBlockingQueue<Runnable> waitQueue = new ArrayBlockingQueue<>(25);
        // Core size is processors + 1 and the maximum is 2 × processors + 1; threads above the
        // core count end after 1 idle second. Extra threads start only once the 25-slot queue is
        // full. With 4 processors, 5 threads run, 25 tasks wait, and only then do up to 4 more
        // threads start.
        _appThreadPool = new ThreadPoolExecutor(procs + 1, (procs * 2) + 1, 1, TimeUnit.SECONDS, waitQueue);

        // Initialize our local memory variables from the SharedPreferences:
        SharedPreferences settings = getSharedPreferences(getPrefsName(), MODE_PRIVATE);

        AlpBaseAuthnUri = "lecture.example";
        // Each value falls back to its default when preferences hold nothing, so a fresh install
        // gets this host, empty ids and the Student role.
        AlpBaseUri = settings.getString("AlpBaseUri", "lecture.example");
        AlpUsername = settings.getString("alpServerUsername", "");
        AlpInstitutionId = settings.getString("alpInstitutionId", "");
        AlpInstitutionUserId = settings.getString("alpInstitutionUserId", "");
        AlpInstitutionName = settings.getString("alpInstitutionName", "");
        AlpInstitutionLogoUri = settings.getString("alpInstitutionLogoUri", "");
        AlpInstitutionUserPubNubKey = settings.getString("AlpInstitutionUserPubNubKey", "");
        // valueOf throws IllegalArgumentException if the stored role string matches no UserRole
        // constant.
        AlpUserRole = PrivateSDK.UserRole.valueOf(settings.getString("alpUserRole", "Student"));

        // The version check must come before initDatabase, so an outdated database file is deleted
        // before Rush ORM opens it.
        checkDatabaseForUpgrade(settings);
        initDatabase();
    }

    /**
     * Compares the Rush_db_version manifest meta-data with the version stored under EchoDBVersion,
     * and on a mismatch deletes echo360.db and stores the new version. Example: on first run the
     * stored "" differs from meta-data 7, so the file is deleted and "7" is saved. Later starts
     * then match and keep their data.
     */
    private void checkDatabaseForUpgrade(SharedPreferences settings) {
        String version = "0";
        String currentDBVersion = settings.getString("EchoDBVersion", "");

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // getInt returns 0 when the key is absent, and a null metaData bundle throws the
            // NullPointerException caught below. Both cases leave version as "0".
            int versionCode = aBundle.getInt("Rush_db_version");
            version = String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.logString("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch(NullPointerException e) {
            ApiLogger.logString("Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Check the version first:
        if (!currentDBVersion.equalsIgnoreCase(version)) {
            // Delete our database for the new version.
            ApiLogger.logString("Deleting Database For Upgrade...");
            // Removes the whole local database file, so every stored row is lost.
            this.deleteDatabase("echo360.db");

            // Need to make sure that we save off the correct version so we don't lose data on every load...
            ApiLogger.logString("Setting [" + version + "] as active database...");
            SharedPreferences.Editor preferences = settings.edit();
            preferences.putString("EchoDBVersion", version);
            // commit is synchronous, so the new version is stored before initDatabase runs.
            preferences.commit();
        }
    }

    /**
     * The classes listed here are the ones handed to Rush ORM as its tables.
     */
    private void initDatabase()
    {
        // Initialize Rush ORM
        List tableNames = new ArrayList<>();
        tableNames.add(RushCourse.class);
        tableNames.add(RushSection.class);
        tableNames.add(RushTerm.class);
        tableNames.add(RushLesson.class);
        tableNames.add(RushMedia.class);
        tableNames.add(RushSlideDeck.class);
        tableNames.add(RushSlide.class);
        tableNames.add(RushImage.class);
        tableNames.add(RushBookmark.class);
        tableNames.add(RushBookmarkVideo.class);
        tableNames.add(RushBookmarkSlide.class);

        // Initialize RushORM
        AndroidInitializeConfig config = new AndroidInitializeConfig(getApplicationContext());

        // This initializes the tables we use.
        config.setClasses(tableNames);
        // Must run before RushCore.getInstance() is used, as clearUserData does.
        RushCore.initialize(config);
    }

    /**
     * Logs the user out locally by resetting preferences, statics, lists and the database. The
     * cached ApiComm client, the lesson question list and CurrentSectionToggles are left
     * untouched.
     */
    public void clearUserData() {
        SharedPreferences settings = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
        SharedPreferences.Editor preferences = settings.edit();
        preferences.putString("alpAccessToken", "");
        preferences.putString("alpServerUsername", "");
        preferences.putString("alpInstitutionId", "");
        preferences.putString("alpInstitutionName", "");
        preferences.putString("alpInstitutionUserId", "");
        preferences.putString("AlpInstitutionUserPubNubKey", "");
        preferences.putBoolean("alpInstitutionAdmin", false);
        preferences.putBoolean("alpInstitutionInstructor", false);
        // Stored as "Student" so that the valueOf parse in onCreate succeeds on the next start.
        preferences.putString("alpUserRole", "Student");
        // apply is asynchronous, while the statics below are reset at once, so memory reflects the
        // logout before the disk does.
        preferences.apply();

        // Reload our local variables as well
        AlpInstitutionId = "";
        AlpInstitutionName = "";
        AlpInstitutionUserId = "";
        // The logo URI is blanked in memory only; its preference key is not written above.
        AlpInstitutionLogoUri = "";
        AlpInstitutionUserPubNubKey = "";
        AlpUsername = "";
        AlpUserRole = PrivateSDK.UserRole.Student;

        AlpActiveTerm = "";

        // Clear out any upload lists
        UploadList = new ArrayList<>();
        TermsLoaded = new ArrayList<>();

        try {
            // Any exception from clearing is logged and swallowed, so the logout still completes.
            RushCore.getInstance().clearDatabase();
        } catch (Exception ex) {
            ApiLogger.logString("Error clearing database: " + ex.getMessage());
        }
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public void setAppVersion(String version) {
        _appVersion = version;
    }

    /**
     * Every preference read and write in this class uses this name.
     */
    public String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * DefaultDataSourceFactory handles local and content URIs itself and hands network URIs to the
     * HTTP factory, with both sharing one bandwidth meter.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Uses the user agent set in onCreate, which is null if this is called earlier.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Android calls onTerminate only in emulated process environments, so on devices the pool is
     * not shut down here.
     */
    @Override
    public void onTerminate() {
        // Shutdown the thread pool.
        super.onTerminate();
        try {
            // shutdown lets queued tasks finish. Afterwards submitRunnableTask sees isShutdown and
            // starts plain threads instead.
            _appThreadPool.shutdown();
        } catch (Exception e) {
            // Failures while shutting down are ignored.
        }
    }

    public boolean useExtensionRenderers() {
        return false;
    }
}
