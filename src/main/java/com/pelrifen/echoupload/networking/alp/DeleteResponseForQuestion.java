/*
 * Deletes a response to a question by id on a worker thread and posts the String returned by
 * deleteResponse to the caller's Handler. Any caught failure is logged and delivered as null.
 * Error types other than SERVER_ERROR also trigger Connectivity.checkForOffline with the Activity.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class DeleteResponseForQuestion implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _responseId;

  public DeleteResponseForQuestion(Activity context, String responseId, Handler handler) {
    this._context = context;
    this._handler = handler;
    this._responseId = responseId;
  }

  public void run() {
    Thread.currentThread().setName("DeleteResponseForQuestion");
    // Left null if deleteResponse throws, which is the failure signal the handler receives.
    String result = null;
    try {
      result = ApplicationContext.ApiComm().deleteResponse(_responseId);
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and return a null result
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error DeleteResponseForQuestion - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          // Skipped for SERVER_ERROR, so only other error types run the offline check.
          Connectivity.checkForOffline(_context);
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting DeleteResponseForQuestion " + e.getMessage());
    }
    // Posted after both catch blocks, so success and failure each produce one message.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
