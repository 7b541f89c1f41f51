/*
 * Runs as a Runnable to fetch temporary Amazon upload credentials from the API, then posts them to
 * a Handler as a ListRequest. Failures are only logged, with SERVER_ERROR logged separately from
 * other error types. No offline check is made and the thread is not renamed.
 */
package com.pelrifen.echoupload.networking.amazon;

import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.AmazonCredentials;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetAmazonUploadCredentials implements Runnable {

    // Members
    private final Handler _mHandler;

    public GetAmazonUploadCredentials(final Handler handler) {
        _mHandler = handler;
    }

    @Override
    public void run() {
        // Remains null on any exception, so a null obj in the posted Message is how the receiver
        // learns the fetch failed.
        ListRequest<AmazonCredentials> result = null;
        try {
            result = ApplicationContext.ApiComm().getAmazonCredentials();
        } catch (Echo360Exception e) {
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error getAmazonCredentials - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    break;
            }
        }  catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting Upload Credentials: " + ex.getMessage());
        }

        // Posted on both success and failure, so the handler always gets one reply.
        Message completeMessage = _mHandler.obtainMessage();
        completeMessage.obj = result;
        _mHandler.sendMessage(completeMessage);
    }

}
