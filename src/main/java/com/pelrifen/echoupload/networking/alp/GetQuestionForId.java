/*
 * Fetches one question by id on a worker thread and posts it to the caller's Handler. The API
 * returns a ListRequest, and only its first data element is sent; a null ListRequest is posted as
 * null. Nothing is posted when an exception is caught, so the handler hears only from successful
 * fetches. Error types other than SERVER_ERROR also call Connectivity.checkForOffline.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class GetQuestionForId implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _questionId;

  public GetQuestionForId(Activity context, String questionId, Handler handler) {
    this._context = context;
    this._handler = handler;
    this._questionId = questionId;
  }

  public void run() {
    Thread.currentThread().setName("GetQuestionForId");
    try {
      ListRequest<QuestionResult> questionResult = ApplicationContext.ApiComm().getQuestion(_questionId);
      QuestionResult result = null;
      // A null response is reported as a null obj rather than through an exception.
      if (questionResult != null) {
        // Takes only the first element; an empty data list makes get(0) throw, which the generic
        // catch logs without sending a message.
        result = questionResult.data.get(0);
      }
      Message message = _handler.obtainMessage();
      message.obj = result;
      _handler.sendMessage(message);
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error GetQuestionForId - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          // Only for error types other than SERVER_ERROR.
          Connectivity.checkForOffline(_context);
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting GetQuestionForId " + e.getMessage());
    }
  }
}
