/*
 * Shows one slide as a web page loaded from the lesson slide API. Loading is indirect:
 * onCreateView and refreshActivity submit a ValidateAuthNToken task, and its result arrives on
 * ValidateTokenHandler. That handler stores a changed token and domain and, if ApiComm() is
 * available, builds the slide URL with the current access token and loads it. PollingWebClient
 * logs page events with query strings removed, and the client installed in onCreateView also hides
 * the spinner when a page finishes or fails. For students, the slide's stored visible flag decides
 * whether the page or a hidden-slide image is shown; other roles always see the page.
 */
package com.pelrifen.echoupload.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.model.AuthTokenObject;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.networking.auth.ValidateAuthNToken;
import com.google.gson.Gson;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SLIDE = "Slide";
    private static final String ARG_POSITION = "SlidePosition";
    private static final String ARG_LESSON = "LessonId";
    private static final String ARG_TOKEN = "Token";


    private int _slidePos;
    private String _slideId;
    private String _lessonId;
    private String _accessToken;
    private RushSlide _slideData;
    private WebView _currentWebView;
    private ImageView _hiddenImage;
    private ProgressBar _webviewLoading;


    // Applies a changed token and domain from the validation result, then loads the slide.
    private final Handler ValidateTokenHandler = new Handler(new Handler.Callback() {
        // Runs on the thread whose looper was current when the fragment was constructed, since the
        // handler is created without an explicit looper.
        @Override
        public boolean handleMessage(Message message) {
            // obj is a JSON string from the validation task; a null obj skips the token update,
            // but the slide load below still runs with the token already held.
            String respObj = (String) message.obj;
            if(respObj != null ) {
                Gson gson = new Gson();
                AuthTokenObject validateResult = gson.fromJson(respObj, AuthTokenObject.class);
                String myToken = ApplicationContext.getAccessToken();
                // Nothing is stored when the validated token equals the current one; otherwise the
                // token, domain, institution id and user id are all saved.
                if(!myToken.equals(validateResult.token)) {
                    ApplicationContext.ApiLogger.logString("Swapping Access Token");
                    ApplicationContext.setAccessToken(validateResult.token);
                    // The domain is replaced before the URL below is built, so the load uses the
                    // new host.
                    ApplicationContext.AlpBaseUri = validateResult.domain;
                    // Preferences are opened by the app context's own prefs name in private mode.
                    SharedPreferences prefs = ApplicationContext.getContext().getSharedPreferences(ApplicationContext.getContext().getPrefsName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("AlpBaseUri", ApplicationContext.AlpBaseUri);
                    editor.putString("alpInstitutionId", validateResult.institutionId);
                    editor.putString("alpInstitutionUserId", validateResult.userId);
                    // commit() writes synchronously on this handler's thread, so the values are
                    // stored before the page load starts.
                    editor.commit();
                    ApplicationContext.saveUserData();
                }
            }

            if(ApplicationContext.ApiComm() != null) {
                String url = "https://" + ApplicationContext.AlpBaseUri + "/api/v1/lesson/" + _lessonId + "/slide/" + _slideId + "?access_token=" + ApplicationContext.getAccessToken();
                _currentWebView.loadUrl(url);
            }
            // Returning true marks the message as handled.
            return true;
        }
    });

    /**
     * Logs page events, and every URL it logs passes through withoutQuery first.
     */
    private class PollingWebClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            ApplicationContext.ApiLogger.logString("PollingWebClient Loading Resource: " + withoutQuery(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ApplicationContext.ApiLogger.logString("PollingWebClient Page Finished: " + withoutQuery(url));
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            ApplicationContext.ApiLogger.logString("PollingWebClient Received Error: " + errorCode + " -- " + description + " -- " + withoutQuery(failingUrl));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // Only the status code and reason phrase are logged; no URL is written here.
            ApplicationContext.ApiLogger.logString("PollingWebClient Received Http Error: " + errorResponse.getStatusCode() + " - " + errorResponse.getReasonPhrase());
        }

        // Drops the query part, which can carry the access token.
        private String withoutQuery(String url) {
            if (url == null) {
                return null;
            }
            int queryStart = url.indexOf('?');
            return queryStart < 0 ? url : url.substring(0, queryStart);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String accessToken, String slideId, String lessonId, int position) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, accessToken);
        args.putSerializable(ARG_SLIDE, slideId);
        args.putString(ARG_LESSON, lessonId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all ids stay null and the position stays 0.
        if (getArguments() != null) {
            _accessToken = getArguments().getString(ARG_TOKEN);
            _lessonId = getArguments().getString(ARG_LESSON);
            _slideId = getArguments().getString(ARG_SLIDE);
            _slidePos = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        _hiddenImage = (ImageView)view.findViewById(R.id.wvfragment_Hidden);
        _webviewLoading = (ProgressBar) view.findViewById(R.id.fragement_webview_loading);
        _currentWebView = (WebView) view.findViewById(R.id.wvfragment_webview);
        // The anonymous subclass calls super first so the event is still logged, then hides the
        // spinner on page finish, network error or HTTP error.
        _currentWebView.setWebViewClient(new PollingWebClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _webviewLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                _webviewLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                _webviewLoading.setVisibility(View.GONE);
            }
        });

        WebSettings webSettings = _currentWebView.getSettings();
        // JavaScript is on, and pinch zoom works through the built-in controls while the on-screen
        // zoom buttons stay hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);


        // History, form data and cache, including disk files, are cleared before the first load,
        // so no earlier page content is reused.
        _currentWebView.clearHistory();
        _currentWebView.clearFormData();
        _currentWebView.clearCache(true);

        // Here we are not only validating the auth/n tokens before fetching the slide, but
        // we are loading the correct ones for this session.
        ApplicationContext.submitRunnableTask(new ValidateAuthNToken(ValidateTokenHandler, ApplicationContext.getAccessToken()));

        // Spinner on for now while the web view loads.
        _webviewLoading.setVisibility(View.VISIBLE);

        // The page itself arrives later through the handler; this lookup only decides which view
        // shows first.
        _slideData = new RushSearch().whereId(_slideId).findSingle(RushSlide.class);

        if(_slideData != null) {
            if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
                if (_slideData.isVisible) {
                    _hiddenImage.setVisibility(View.GONE);
                    _currentWebView.setVisibility(View.VISIBLE);
                } else {
                    _hiddenImage.setVisibility(View.VISIBLE);
                    _currentWebView.setVisibility(View.GONE);
                }

            } else {
                // If current user is not Student, always show the current webview.
                _hiddenImage.setVisibility(View.GONE);
                _currentWebView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no stored slide, the hidden image is shown and the web view keeps its layout
            // visibility.
            _hiddenImage.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Turns the spinner on and re-runs validation; the page reloads only when the handler receives
     * the result, and the client hides the spinner after that load.
     */
    public void refreshActivity() {
        // Here we are not only validating the auth/n tokens before fetching the slide, but
        // we are loading the correct ones for this session.
        _webviewLoading.setVisibility(View.VISIBLE);
        ApplicationContext.submitRunnableTask(new ValidateAuthNToken(ValidateTokenHandler, ApplicationContext.getAccessToken()));
    }

    /**
     * Only switches views from the stored visible flag; the page is not reloaded here.
     */
    public void refreshSlideVisibility() {
        ApplicationContext.ApiLogger.logString("refreshSlideVisibility for: " + _slideId);

        RushSlide newSlideData = new RushSearch().whereId(_slideId).findSingle(RushSlide.class);

        // A null lookup leaves both views unchanged for every role.
        if(newSlideData != null) {
            if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
                // The views switch only when the visible flag differs from the stored slide, or
                // no slide was stored before.
                if (_slideData == null || _slideData.isVisible != newSlideData.isVisible) {
                    _slideData = newSlideData;
                    if (_slideData.isVisible) {
                        _hiddenImage.setVisibility(View.GONE);
                        _currentWebView.setVisibility(View.VISIBLE);
                    } else {
                        _hiddenImage.setVisibility(View.VISIBLE);
                        _currentWebView.setVisibility(View.GONE);
                    }
                }
            } else {
                // If current user is not Student, always show the current webview.
                _hiddenImage.setVisibility(View.GONE);
                _currentWebView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Clear out the webview by loading a blank page.
        _currentWebView.loadUrl("about:blank");
    }
}
