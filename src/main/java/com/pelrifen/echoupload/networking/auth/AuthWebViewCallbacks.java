/*
 * Receives AuthWebView's outcome: either the parsed redirect parameters or an error description.
 */
package com.pelrifen.echoupload.networking.auth;

import java.util.HashMap;

public interface AuthWebViewCallbacks {
    void onResult(HashMap<String, String> params);
    void onError(String errorDescription);
}
