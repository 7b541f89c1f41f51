/*
 * Background task that posts the client id and an authorization code to the login service's token
 * retrieve endpoint, then hands the raw response body to a Handler.
 */
package com.pelrifen.echoupload.networking.auth;

import android.os.Handler;
import android.os.Message;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.NetworkCall;

public class GetAuthNToken implements Runnable {

    private final Handler _mHandler;
    private final String _authCode;

    public GetAuthNToken(Handler handler, String authCode) {
        _mHandler = handler;
        _authCode = authCode;
    }

    public void run() {
        String jsonBody;
        String response = null;

        jsonBody = "{" + "\"clientId\": \"" + ApplicationContext.ClientId + "\"" + ", " + "\"code\": \"" + _authCode + "\"}";

        try {
            response = new NetworkCall().ApiRequest("POST",
                    "application/json",
                    "https://login." + ApplicationContext.AlpBaseUri + "/api/v1/token/retrieve",
                    jsonBody,
                    true);
        } catch (Exception e) {
            ApplicationContext.ApiLogger.logString("Error in GetAuthNToken: " + e.getMessage());
        }

        // A message is sent even after a failure, with obj left null, so the Handler gets exactly
        // one reply per run.
        Message msg = _mHandler.obtainMessage();
        msg.obj = response;
        _mHandler.sendMessage(msg);
    }

}
