/*
 * Runs the login flow: it clears the stored user data, loads the hosted login page in a WebView
 * through AuthWebView, and takes the outcome through the AuthWebViewCallbacks methods. onResult
 * saves any returned domain and hands the code to GetAuthNToken on a background task.
 * AuthTokenHandler parses that JSON reply and fills the ApplicationContext statics and shared
 * preferences with the token, domain and institution and user ids. It then builds the PrivateSDK
 * client and submits GetInstitutionUser, whose reply goes to InstitutionUserHandler. The error
 * callback, the token handler's catch and a null institution user all show the WebView again and
 * reload the same login URL.
 */
package com.pelrifen.echoupload;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.InstitutionUser;
import com.pelrifen.echoupload.model.AuthTokenObject;
import com.pelrifen.echoupload.networking.alp.GetInstitutionUser;
import com.pelrifen.echoupload.networking.auth.AuthHelper;
import com.pelrifen.echoupload.networking.auth.AuthWebView;
import com.pelrifen.echoupload.networking.auth.AuthWebViewCallbacks;
import com.pelrifen.echoupload.networking.auth.GetAuthNToken;
import com.pelrifen.echoupload.utils.DialogWait;
import com.google.gson.Gson;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity implements AuthWebViewCallbacks
{
    private final String TAG = "LoginActivity";

    private ApplicationContext _myGlobalContext;

    private CookieManager _cookieManager;
    private AuthWebView _authenticatingWebView;
    private WebView _webview;

    private Activity _appActivity;

    private boolean _isLoaded = false;
    private DialogWait _waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _myGlobalContext = (ApplicationContext) getApplicationContext();
        // Runs on every create, so opening this screen drops the previous session before a new
        // login starts.
        _myGlobalContext.clearUserData();
        _appActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.loginToolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Grab reference to WebView.
        _webview = (WebView) findViewById(R.id.activity_login_webview);

        if(!_isLoaded)
        {
            _isLoaded = true;

            //Get webview cookie manager to interact with session cookie.
            _cookieManager = CookieManager.getInstance();
            // Cookie storage is turned on before the first request so the login page can keep its
            // session cookie across the pages the WebView loads.
            _cookieManager.setAcceptCookie(true);

            // This activity is passed both as the context and as the callbacks, so onResult and
            // onError arrive here.
            _authenticatingWebView = new AuthWebView(this, _webview, this);
            // Load up webview and get username/password
            _authenticatingWebView.makeRequest("https://login." + ApplicationContext.AlpBaseAuthnUri + "/login?appId=" + ApplicationContext.ClientId);
        }
    }


    @Override
    public void onError(String e)
    {
        // Shows the message and restarts at the login page, with the WebView visible for another
        // attempt.
        Toast.makeText(this, "Authorization Error: " + e, Toast.LENGTH_LONG).show();
        _webview.setVisibility(View.VISIBLE);
        _authenticatingWebView.makeRequest("https://login." + ApplicationContext.AlpBaseAuthnUri + "/login?appId=" + ApplicationContext.ClientId);
    }
    @Override
    public void onResult(HashMap<String, String> result)
    {
        // Hide webview.
        _webview.setVisibility(View.GONE);

        // Create Dialog to block User Interaction
        _waitDialog = new DialogWait();
        // The dialog blocks input until it is destroyed, either in InstitutionUserHandler or in
        // the catch of AuthTokenHandler.
        _waitDialog.createDialog(this, getString(R.string.activity_login_auth_wait_message) );

        // Extract the users authN Token and use it for Authentication on the Alp Server.
        String authNToken = result.get("code");

        // An empty domain keeps the current AlpBaseUri; a non-empty one replaces it and is written
        // under "AlpBaseUri" so later reads of the preferences see it.
        if(!result.get("domain").isEmpty())
        {
            // update the proper Uri for the App's Server Connection;
            ApplicationContext.AlpBaseUri = result.get("domain");
            SharedPreferences prefs = ApplicationContext.getContext().getSharedPreferences(
                    ApplicationContext.getContext().getPrefsName(), MODE_PRIVATE);
            SharedPreferences.Editor uriPrefsEditor = prefs.edit();
            uriPrefsEditor.putString("AlpBaseUri", ApplicationContext.AlpBaseUri);
            uriPrefsEditor.apply();
        }

        // The token exchange runs off the main thread, and its string reply is posted to
        // AuthTokenHandler.
        ApplicationContext.submitRunnableTask(new GetAuthNToken(AuthTokenHandler, authNToken));
    }

    /**
     * The handler is created without a looper argument while the activity is constructed on the
     * main thread, so its callback runs there and may touch views and show toasts.
     */
    private final Handler AuthTokenHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // msg.obj is taken as the JSON text from GetAuthNToken; a parse failure or a null
            // result makes a later field access throw, and either case lands in the catch below.
            String MsgResult = (String)msg.obj;

            try
            {
                AuthTokenObject result = new Gson().fromJson(MsgResult, AuthTokenObject.class);

                ApplicationContext.AlpBaseUri = result.domain;
                SharedPreferences prefs = ApplicationContext.getContext().getSharedPreferences(
                        ApplicationContext.getContext().getPrefsName(), MODE_PRIVATE);

                // Set api tokens and SDK.
                ApplicationContext.setAccessToken(result.token);
                ApplicationContext.AlpBaseUri = result.domain;
                ApplicationContext.AlpInstitutionId = result.institutionId;
                ApplicationContext.AlpInstitutionUserId = result.userId;

                // Domain and ids go to the same preferences file that onResult writes to, with
                // apply writing them in the background.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("AlpBaseUri", result.domain);
                prefsEditor.putString("alpInstitutionId", result.institutionId);
                prefsEditor.putString("alpInstitutionUserId", result.userId);
                prefsEditor.apply();

                ApplicationContext.setApiComm(new PrivateSDK(ApplicationContext.getContext(), ApplicationContext.getContext().getPrefsName(), "https://" + ApplicationContext.AlpBaseUri, result.institutionId, result.userId, ApplicationContext.ApiLogger));

                // The lookup gets this activity and posts an InstitutionUser, or null, to
                // InstitutionUserHandler.
                ApplicationContext.submitRunnableTask(new GetInstitutionUser(_appActivity, InstitutionUserHandler));
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.activity_login_error_user_toast, Toast.LENGTH_LONG).show();
                _webview.setVisibility(View.VISIBLE);
                _authenticatingWebView.makeRequest("https://login." + ApplicationContext.AlpBaseAuthnUri + "/login?appId=" + ApplicationContext.ClientId);

                // Only the failure path dismisses the dialog here; on success it stays up until
                // InstitutionUserHandler runs.
                if(_waitDialog != null)
                {
                    _waitDialog.destroyDialog();
                }
            }

            return true;
        }
    });

    private final Handler InstitutionUserHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // The dialog is closed first, whether the lookup found a user or not.
            if(_waitDialog != null)
            {
                _waitDialog.destroyDialog();
            }

            InstitutionUser result = (InstitutionUser) msg.obj;

            if(result != null)
            {
                // Set the User has successfully logged in.
                AuthHelper helpAuth = new AuthHelper(_appActivity, CourseListActivity.class);
                // AuthHelper is given CourseListActivity as its target class along with the
                // returned user.
                helpAuth.setInstitution(result, true);
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.activity_login_error_inst_toast, Toast.LENGTH_LONG).show();
                _webview.setVisibility(View.VISIBLE);
                _authenticatingWebView.makeRequest("https://login." + ApplicationContext.AlpBaseAuthnUri + "/login?appId=" + ApplicationContext.ClientId);
            }

            return true;
        }
    });

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // User data is saved on every pause, so state set during login is written even if the flow
        // is left midway.
        ApplicationContext.saveUserData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            // Lets the user restart the login page at any point, showing the WebView again.
            case R.id.action_login_reset:
                {_webview.setVisibility(View.VISIBLE);
                _authenticatingWebView.makeRequest("https://login." + ApplicationContext.AlpBaseAuthnUri + "/login?appId=" + ApplicationContext.ClientId);

                return true;
            }
            case android.R.id.home:
            {
                // Up returns result code 3 to the caller instead of the default result before
                // closing.
                setResult(3);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
