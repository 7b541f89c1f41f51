/*
 * Decides on every start where the app goes after the splash screen. onCreate reads the offline
 * flag from the launching intent and records the app version name. onStart then takes one of three
 * paths: with the offline flag set, it opens the course list after a delay; with a live
 * connection, it goes through doConnection; with no connection, it shows a dialog whose OK button
 * opens the course list in offline mode. doConnection sends the user to login when any stored
 * credential is blank. Otherwise it builds the API client and runs GetInstitutionUser, whose reply
 * reaches InstitutionUserHandler. Each path sets the shared static ApplicationContext.isOnline
 * flag to match the mode it picks.
 */
package com.pelrifen.echoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.InstitutionUser;
import com.pelrifen.echoupload.networking.Connectivity;
import com.pelrifen.echoupload.networking.alp.GetInstitutionUser;
import com.pelrifen.echoupload.networking.auth.AuthHelper;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;

/**
 * Splash Screen activity.
 */
public class SplashScreenActivity extends Activity {
    private final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * The offline path and the missing-credentials path wait this many milliseconds (1000 ms, one
     * second) before leaving the screen, so the splash stays visible at least that long.
     */
    private static final int FULL_SPLASH_TIME_OUT = 1000;

    private ApplicationContext _myGlobalContext;
    private Activity _myActivity;

    /**
     * Set once in onCreate but checked on every onStart, so the same launch intent decides the
     * path each time the activity becomes visible again.
     */
    boolean doOffline;

    /**
     * Receives the result of GetInstitutionUser in message.obj. A non-null user is passed to
     * AuthHelper with CourseListActivity as the destination, and a null user sends the app to
     * login. Returning true marks the message as handled.
     */
    private final Handler InstitutionUserHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            InstitutionUser institutionUser = (InstitutionUser) message.obj;
            if (institutionUser != null) {
                new AuthHelper(_myActivity, CourseListActivity.class).setInstitution(institutionUser, false);
            } else {
                startNewIntent(LoginActivity.class);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        _myGlobalContext = (ApplicationContext) getApplicationContext();
        _myActivity = this;

        Intent intent = getIntent();
        // When the extra is absent the default false applies, so a normal launch takes the
        // connectivity check in onStart.
        doOffline = intent.getBooleanExtra("offlineFlag", false);

        try {
            // Any exception from the package lookup is swallowed, and setAppVersion is then
            // skipped.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            _myGlobalContext.setAppVersion(pInfo.versionName);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (doOffline) {
            // This flag is set before the delayed start, so the course list opens already in
            // offline mode.
            ApplicationContext.isOnline = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNewIntent(CourseListActivity.class);
                }
            }, FULL_SPLASH_TIME_OUT);
        } else if (Connectivity.isConnected(this)) {
            ApplicationContext.isOnline = true;
            doConnection();
        } else {
            // With no connection, the user gets only an OK choice, and it always leads into
            // offline mode.
            AlertDialog.Builder builder = DialogConfirm.create(
                    SplashScreenActivity.this,
                    getString(R.string.activity_splashscreen_offline_dialog)
            );
            builder.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    ApplicationContext.isOnline = false;
                    Analytics.sendAnalyticData("interaction", "Button_Click", "Startup_Offline");
                    startNewIntent(CourseListActivity.class);
                }
            });
            DialogConfirm.showDialog(builder, false);
        }
    }

    private void doConnection() {
        // A connection is tried only when all four stored values are non-empty; a single blank one
        // routes to login.
        if (ApplicationContext.AlpBaseUri.isEmpty() || ApplicationContext.getAccessToken().isEmpty()
                || ApplicationContext.AlpInstitutionId.isEmpty()
                || ApplicationContext.AlpInstitutionUserId.isEmpty()
                ) {
            // At least one value is blank.
            // Show the full splash screen and give the user an opportunity to sign in
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNewIntent(LoginActivity.class);
                }
            }, FULL_SPLASH_TIME_OUT);
        } else {
            // Just connect.
            ApplicationContext.setApiComm(new PrivateSDK(ApplicationContext.getContext(), ApplicationContext.getContext().getPrefsName(),
                    "https://" + ApplicationContext.AlpBaseUri,
                    ApplicationContext.AlpInstitutionId,
                    ApplicationContext.AlpInstitutionUserId, ApplicationContext.ApiLogger));
            // The API client is registered on ApplicationContext first, and then the lookup task
            // is submitted; its reply arrives on InstitutionUserHandler.
            ApplicationContext.submitRunnableTask(new GetInstitutionUser(_myActivity, InstitutionUserHandler));
        }
    }

    /**
     * Finishes the splash after starting the target, so pressing back from that screen does not
     * return here.
     */
    private void startNewIntent(Class Activity) {
        Intent newintent = new Intent(SplashScreenActivity.this, Activity);
        startActivity(newintent);

        finish();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
