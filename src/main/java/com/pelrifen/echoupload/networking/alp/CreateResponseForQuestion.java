/*
 * Posts a reply to a question on a worker thread and delivers the API's ListRequest of
 * ResponseResult to the caller's Handler. Failures are logged and delivered as null. Error types
 * other than SERVER_ERROR also call Connectivity.checkForOffline with the Activity given at
 * construction.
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

public class CreateResponseForQuestion implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _questionId;
  private String _body;
  /**
   * Boxed flag forwarded as is to createResponse, so null is passed through rather than read as
   * false.
   */
  private Boolean _anonymous;

  public CreateResponseForQuestion(Activity context, String questionId, String body, Boolean anonymous, Handler handler) {
    this._context = context;
    this._handler = handler;
    this._questionId = questionId;
    this._body = body;
    this._anonymous = anonymous;
  }

  public void run() {
    Thread.currentThread().setName("CreateResponseForQuestion");
    // Null until createResponse returns, so any caught exception leaves the handler with null.
    ListRequest<ResponseResult> result = null;
    try {
      result = ApplicationContext.ApiComm().createResponse(_questionId, _body, _anonymous);
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and return a null result
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error CreateResponseForQuestion - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          // Server errors skip this check; only other error types run it.
          Connectivity.checkForOffline(_context);
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting CreateResponseForQuestion " + e.getMessage());
    }
    // Reached after success or any caught exception, giving the caller one message per run.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
