/*
 * Changes the body and anonymity flag of an existing response, identified only by its id, and
 * reports the parsed reply to a Handler. run() makes one API call and logs any exception. Error
 * types other than SERVER_ERROR also run an offline check against the Activity. One Message is
 * then posted whether the call worked or not.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.ResponseResult;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class UpdateResponseForQuestion implements Runnable  {

    // Members
    private Handler _handler;
    private String _responseId;
    private String _body;
    /**
     * A boxed Boolean forwarded unchanged to the API.
     */
    private Boolean _anonymous;
    private Activity _context;

    public UpdateResponseForQuestion(Activity context, String responseId, String body, Boolean anonymous, Handler handler) {
        _context = context;
        _handler = handler;
        _responseId = responseId;
        _body = body;
        _anonymous = anonymous;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UpdateResponseForQuestion");
        // Remains null when the API call throws, so a null obj tells the handler the update
        // failed.
        ListRequest<ResponseResult> result = null;
        try {
            result = ApplicationContext.ApiComm().updateResponse(_responseId, _body, _anonymous);
        } catch (Echo360Exception e) {
            // Server errors log the code and message only; other error types also trigger
            // Connectivity.checkForOffline.
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error UpdateResponseForQuestion - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    Connectivity.checkForOffline(_context);
                    break;
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting UpdateResponseForQuestion " + ex.getMessage());
        }

        // Posted on both paths, carrying the ListRequest on success or null on failure.
        Message completeMessage = _handler.obtainMessage();
        completeMessage.obj = result;
        _handler.sendMessage(completeMessage);
    }
}
