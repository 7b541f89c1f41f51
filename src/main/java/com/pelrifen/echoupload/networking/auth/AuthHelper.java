/*
 * Records a signed-in institution user and then moves the app on to its next screen.
 * setInstitution copies the user's fields into shared preferences and into static
 * ApplicationContext fields, and sends analytics. It then settles the user's role, asking through
 * a dialog only when the user holds both Instructor and Student, and calls loadDatabaseWithDialog.
 * That method shows a wait dialog and runs DatabaseLoader as a background task. The loader's
 * message back to DataLoadHandler closes the dialog, and startNewIntent then launches the
 * configured activity and finishes the current one.
 */
package com.pelrifen.echoupload.networking.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.InstitutionUser;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.database.DatabaseLoader;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
import com.pelrifen.echoupload.utils.DialogWait;

public class AuthHelper {

    /**
     * Created anew on each database load and closed by DataLoadHandler when the loader reports
     * back.
     */
    private DialogWait _waitDialog;
    private Activity _myActivity;
    /**
     * Activity class that startNewIntent launches once the database has loaded.
     */
    private Class _myLaunchActivity;

    public AuthHelper(Activity myActivity, Class myLaunchActivity) {
        _myActivity = myActivity;
        _myLaunchActivity = myLaunchActivity;
    }
        
    /**
     * All preference writes go through one editor, which is committed only after a role has been
     * stored, either directly or from a dialog button. The Admin and Instructor flags are written
     * only for an authenticated user, and the Admin flag plays no part in choosing the role.
     */
    @SuppressLint("ApplySharedPref")
    public void setInstitution(InstitutionUser userInst, boolean authenticated) {
        SharedPreferences settings = ApplicationContext.getContext().getSharedPreferences(ApplicationContext.getContext().getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("alpInstitutionId", userInst.institutionId);
        editor.putString("alpInstitutionName", userInst.institutionName);
        editor.putString("alpInstitutionLogoUri", userInst.profileImageUrl);
        editor.putString("alpServerUsername", userInst.email);
        editor.putString("alpInstitutionUserId", userInst.id);
        if (authenticated) {
            editor.putBoolean("alpInstitutionAdmin", userInst.roles.contains("Admin"));
            editor.putBoolean("alpInstitutionInstructor", userInst.roles.contains("Instructor"));
        }
        // The static copies take effect at once, while the preference writes above only land at a
        // later commit.
        ApplicationContext.AlpInstitutionId = userInst.institutionId;
        ApplicationContext.AlpInstitutionUserId = userInst.id;
        ApplicationContext.AlpUsername = userInst.email;
        ApplicationContext.AlpInstitutionName = userInst.institutionName;
        ApplicationContext.AlpInstitutionLogoUri  = userInst.profileImageUrl;

        // PubNub keys
        ApplicationContext.AlpInstitutionUserPubNubKey = userInst.pubnubAuthKey;
        ApplicationContext.AlpInstitutionPubNubCipher = userInst.pubnubCipherKey;
        ApplicationContext.AlpInstitutionPubNubPublisher = userInst.pubnubPublishKey;
        ApplicationContext.AlpInstitutionPubNubSubscriber = userInst.pubnubSubscribeKey;

        Analytics.sendAnalyticsSession();
        Analytics.sendAnalyticsConnectivity(ApplicationContext.getContext(), "server_session");

        if (authenticated) {
            // The condition is false only when the user holds both Instructor and Student, and
            // that is the one case that opens the choice dialog. For example, roles {Instructor}
            // give Instructor, while {Admin} or an empty role list falls through to Student.
            if (!userInst.roles.contains("Instructor") || !userInst.roles.contains("Student")) {
                if (userInst.roles.contains("Instructor")) {
                    ApplicationContext.AlpUserRole = PrivateSDK.UserRole.Instructor;
                    editor.putString("alpUserRole", PrivateSDK.UserRole.Instructor.toString());
                    editor.commit();

                    loadDatabaseWithDialog();
                } else {
                    ApplicationContext.AlpUserRole = PrivateSDK.UserRole.Student;
                    editor.putString("alpUserRole", PrivateSDK.UserRole.Student.toString());
                    editor.commit();

                    loadDatabaseWithDialog();
                }

            } else {
                // The button listeners below capture the editor, so the role and every earlier
                // write are committed only after the user taps a button.
                AlertDialog.Builder alert = DialogConfirm.create(_myActivity, ApplicationContext.getContext().getString(R.string.activity_login_role_select_message));

                alert.setPositiveButton(R.string.activity_login_role_select_option_student, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        ApplicationContext.AlpUserRole = PrivateSDK.UserRole.Student;
                        editor.putString("alpUserRole", PrivateSDK.UserRole.Student.toString());
                        editor.commit();

                        loadDatabaseWithDialog();
                    }
                });

                alert.setNegativeButton(R.string.activity_login_role_select_option_instructor, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        ApplicationContext.AlpUserRole = PrivateSDK.UserRole.Instructor;
                        editor.putString("alpUserRole", PrivateSDK.UserRole.Instructor.toString());
                        editor.commit();

                        loadDatabaseWithDialog();
                    }
                });

                DialogConfirm.showDialog(alert, false);

            }
        } else {
            // An unauthenticated user gets no role and goes straight to loading.
            loadDatabaseWithDialog();
        }

    }

    /**
     * The wait dialog is shown first so that it is on screen while DatabaseLoader runs on the task
     * submitted to ApplicationContext. The loader is given DataLoadHandler so it can report
     * completion.
     */
    private void loadDatabaseWithDialog() {
        _waitDialog = new DialogWait();
        _waitDialog.createDialog(_myActivity, ApplicationContext.getContext().getString(R.string.activity_login_auth_wait_message2));
        ApplicationContext.submitRunnableTask(new DatabaseLoader(DataLoadHandler));
    }

    /**
     * Built with the one-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this AuthHelper, and its callback runs there. The message's content is
     * ignored: any message closes the wait dialog and moves on, and returning true marks the
     * message as handled.
     */
    private final Handler DataLoadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (_waitDialog != null) {
                _waitDialog.destroyDialog();
            }

            startNewIntent();

            return true;
        }
    });

    /**
     * The next activity is started before the current one closes. Result code 2 is set before
     * finish, so an activity that started this one for a result receives 2.
     */
    private void startNewIntent() {
        Intent intent;

        intent = new Intent(_myActivity, _myLaunchActivity);

        _myActivity.startActivity(intent);
        _myActivity.setResult(2);
        _myActivity.finish();
    }

}
