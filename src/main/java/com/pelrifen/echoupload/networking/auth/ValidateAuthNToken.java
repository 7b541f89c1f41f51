/*
 * Background task that posts a token to the login service's token validate endpoint and delivers
 * the raw response text to a Handler.
 */
package com.pelrifen.echoupload.networking.auth;

import android.os.Handler;
import android.os.Message;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.NetworkCall;

public class ValidateAuthNToken implements Runnable {

    private final Handler _handler;
    private final String _token;

    public ValidateAuthNToken(Handler handler, String token) {
        _handler = handler;
        _token = token;
    }

    public void run() {
        String jsonBody;
        String response = null;

        jsonBody = "{" + "\"token\": \"" + _token + "\"}";

        try {
            response = new NetworkCall().ApiRequest("POST",
                    "application/json",
                    "https://login." + ApplicationContext.AlpBaseUri + "/api/v1/token/validate",
                    jsonBody,
                    true);
        } catch (Exception e) {
            ApplicationContext.ApiLogger.logString("Error in ValidateAuthNToken: " + e.getMessage());
        }

        // If the request threw, response is still null here and is sent anyway, so a null obj
        // tells the receiver that the call failed.
        Message msg = _handler.obtainMessage();
        msg.obj = response;
        _handler.sendMessage(msg);
    }

}
