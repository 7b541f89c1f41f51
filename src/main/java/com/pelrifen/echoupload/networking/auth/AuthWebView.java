/*
 * Drives a WebView through a browser-based sign-in and catches the final redirect. makeRequest
 * configures the view, attaches a JavaScript bridge named HtmlViewer and the inner client, and
 * then loads the URL. The client watches each navigation. Once a URL starts with
 * ApplicationContext.AlpRedirectHandler, it parses the query parameters into returnParams, hands
 * them to the listener's onResult and stops that load. Load errors reach the listener's onError,
 * while HTTP errors and auth requests are only logged.
 */
package com.pelrifen.echoupload.networking.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrifen.echoupload.ApplicationContext;

import java.util.HashMap;

public class AuthWebView {

    private final WebView _webView;
    private final Context _myContext;
    private final AuthWebViewCallbacks _listener;
    /**
     * Never cleared, so parameters from earlier redirects stay and a repeated key keeps the latest
     * value. The same map instance is passed to onResult each time.
     */
    private final HashMap<String, String> returnParams = new HashMap<>();

    public AuthWebView(Context myContext, WebView webView, AuthWebViewCallbacks listener) {
        _myContext = myContext;
        _webView = webView;
        _listener = listener;
    }

    public final void makeRequest(String url) {
        // A fixed mobile Chrome user-agent string replaces the WebView's default for every page.
        String USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; XT1575 Build/MPHS24.49-18-16) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
        _webView.getSettings().setUserAgentString(USER_AGENT);

        _webView.getSettings().setJavaScriptEnabled(true);

        // History, form data and cache are cleared and caching is switched off, so this sign-in
        // does not reuse pages or form entries from an earlier one.
        _webView.clearHistory();
        _webView.clearFormData();
        _webView.clearCache(true);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registered before loading so that the script injected in onPageFinished can call
        // window.HtmlViewer.
        _webView.addJavascriptInterface(new WebviewJavaScriptInterface(_myContext), "HtmlViewer");

        _webView.setWebViewClient(new authWebViewClient());

        _webView.loadUrl(url);
    }

    class WebviewJavaScriptInterface {

        private Context _owner;

        WebviewJavaScriptInterface(Context thisOwner) {
            _owner = thisOwner;
        }

        @JavascriptInterface
        public void showHTML(String html) {
        }

    }

    private class authWebViewClient extends WebViewClient {

        /**
         * Only the request-based overload below inspects the URL; this string overload leaves the
         * decision to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String browserCallBackUri = request.getUrl().toString();

            // Collect the query parameters of the redirect and hand them to the listener
            if (browserCallBackUri.indexOf(ApplicationContext.AlpRedirectHandler) == 0) {
                // An indexOf of 0 means the URL starts with the redirect prefix. Splitting on '?'
                // yields the path and the query. Each piece is split on '&', and each pair is
                // split at its first '=' only, so values may contain '='. For example,
                // prefix?code=a=b&state=7 maps code to a=b and state to 7, and pieces without '='
                // are skipped.
                for (String urlPart : browserCallBackUri.split("[?]")) {
                        if (urlPart.contains("&")) {
                            for (String parameter : urlPart.split("&")) {
                                if (parameter.contains("=")) {
                                    String[] keyValue = parameter.split("=", 2);
                                    returnParams.put(keyValue[0], keyValue[1]);
                                }
                            }
                        } else if (urlPart.contains("=")) {
                            String[] keyValue = urlPart.split("=", 2);
                            returnParams.put(keyValue[0], keyValue[1]);
                        }
                    }
                _listener.onResult(returnParams);
                // Returning true keeps the WebView from loading the redirect URL itself.
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        public void onPageFinished(WebView view, String url) {
            ApplicationContext.ApiLogger.logString("authWebViewClient Page Finished: " + url);
            // Runs a script in the loaded page that wraps its html markup in an html tag and
            // passes it to the HtmlViewer bridge's showHTML.
            _webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                    "(" +
                        "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'" +
                    ");"
            );
        }

        /**
         * Overrides WebViewClient's older int-code error callback and is the only path that
         * reports a failure to the listener; HTTP status errors below are logged only.
         */
        public void onReceivedError(WebView view, int errorCode, String error, String url) {
            ApplicationContext.ApiLogger.logString("authWebViewClient Received Error: " + errorCode + " -- " + error + " -- " + url);
            _listener.onError(error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            ApplicationContext.ApiLogger.logString("authWebViewClient Received Http Error (" + errorResponse.getStatusCode() + "): " + errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            ApplicationContext.ApiLogger.logString("authWebViewClient Received Auth Request: " + host + " -- " + realm);
            // After logging, the request is left to the default handling.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

}
