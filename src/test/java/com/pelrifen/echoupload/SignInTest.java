/*
 * Drives sign-in under Robolectric against StubServer: a student signing in, a user with two roles
 * choosing one, a stored session skipping the login, and the login page's handling of an unknown
 * code, an empty domain and its reset item. Most tests reach the login screen by building the
 * splash screen and following the activity it starts. They then call the web view client's
 * shouldOverrideUrlLoading directly with a crafted redirect. Role and session outcomes are read
 * from static fields of ApplicationContext, and AppDriver.settle runs after every test.
 */
package com.pelrifen.echoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void settle() throws Exception {
        AppDriver.settle();
    }

    /**
     * Address the login web view must end up on: the login host with the app's client id as the
     * appId query parameter. Both the reset check and the failed-code check compare against it.
     */
    private static final String LOGIN_PAGE = "https://login.lecture.example/login?appId=" + ApplicationContext.ClientId;

    /**
     * Starts the stub server, then builds and fully sets up the splash screen. Whatever activity
     * the splash screen goes to next is cast to LoginActivity, so a ClassCastException here means
     * the splash skipped the login.
     */
    private static LoginActivity loginScreen() {
        StubServer.start();
        return (LoginActivity) AppDriver.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    @Test
    public void studentSignsInAndSeesTheirCourses() throws Exception {
        // A null user is passed, and the role assertion below expects that sign-in to yield the
        // student role.
        CourseListActivity courses = AppDriver.signedIn(null);

        assertEquals(PrivateSDK.UserRole.Student, ApplicationContext.AlpUserRole);
        assertTrue(AppDriver.visibleTexts(courses).contains("Introduction to Biology-01"));
    }

    @Test
    public void dualRoleUserChoosesInstructor() throws Exception {
        LoginActivity login = loginScreen();
        AppDriver.signIn(login, "ta@lecture.example");
        String question = login.getString(R.string.activity_login_role_select_message);
        // Waits for the latest dialog to carry the role-selection question itself, not merely for
        // any dialog to exist.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog roleChoice = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button picks the instructor role, as the assertions below check.
        roleChoice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        CourseListActivity courses = AppDriver.courseList(AppDriver.next(login));
        assertEquals(PrivateSDK.UserRole.Instructor, ApplicationContext.AlpUserRole);
        assertTrue(AppDriver.visibleTexts(courses).contains("General Chemistry-01"));
        // The biology section must be absent, so the course list depends on the chosen role.
        assertTrue(!AppDriver.visibleTexts(courses).contains("Introduction to Biology-01"));
    }

    @Test
    public void storedSessionGoesFromTheSplashStraightToTheCourses() throws Exception {
        // Signs in once so that a session is stored; the returned list is not needed.
        AppDriver.signedIn(null);

        // A fresh splash screen built after that sign-in must start the course list instead of the
        // login screen.
        Activity next = AppDriver.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(CourseListActivity.class, next.getClass());
        AppDriver.courseList(next);
    }

    @Test
    public void unknownCodeShowsTheErrorAndTheLoginPageAgain() {
        LoginActivity login = loginScreen();
        WebView webView = login.findViewById(R.id.activity_login_webview);
        ShadowWebView page = shadowOf(webView);
        // Loads a blank page first, so the final URL check passes only if the login page is loaded
        // again after the error.
        webView.loadUrl("about:blank");

        page.getWebViewClient().shouldOverrideUrlLoading(webView,
                AppDriver.request(ApplicationContext.AlpRedirectHandler + "?code=unknown&domain=lecture.example"));
        AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(login.getString(R.string.activity_login_error_user_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(LOGIN_PAGE, page.getLastLoadedUrl());
    }

    @Test
    public void redirectWithAnEmptyDomainKeepsTheKnownAddress() throws Exception {
        LoginActivity login = loginScreen();
        WebView webView = login.findViewById(R.id.activity_login_webview);
        // Takes a valid redirect for the default user and blanks its domain parameter; sign-in
        // must still reach the biology course.
        String redirect = AppDriver.loginRedirect(login, null).replace("&domain=lecture.example", "&domain=");

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppDriver.request(redirect));

        CourseListActivity courses = AppDriver.courseList(AppDriver.next(login));
        assertTrue(AppDriver.visibleTexts(courses).contains("Introduction to Biology-01"));
    }

    @Test
    public void resetLoadsTheLoginPageAgain() {
        LoginActivity login = loginScreen();
        WebView webView = login.findViewById(R.id.activity_login_webview);
        // A blank page first, so the assertion below proves that the reset item reloaded the login
        // page.
        webView.loadUrl("about:blank");

        assertTrue(shadowOf(login).clickMenuItem(R.id.action_login_reset));
        assertEquals(LOGIN_PAGE, shadowOf(webView).getLastLoadedUrl());
    }
}
