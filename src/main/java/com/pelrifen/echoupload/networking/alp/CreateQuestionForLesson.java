/*
 * Posts a new question for a lesson within a section on a worker thread and hands the API's
 * ListRequest of QuestionResult to the caller's Handler. On failure the handler receives null.
 * Error types other than SERVER_ERROR also trigger Connectivity.checkForOffline with the stored
 * Activity.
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

public class CreateQuestionForLesson implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _sectionId;
  private String _lessonId;
  private String _body;
  /**
   * Boxed Boolean passed straight to createQuestion, so a null here reaches the API call as null
   * rather than false.
   */
  private Boolean _anonymous;

  public CreateQuestionForLesson(Activity context, String sectionId, String lessonId, String body, Boolean anonymous, Handler handler){
    this._context = context;
    this._handler = handler;
    this._sectionId = sectionId;
    this._lessonId = lessonId;
    this._body = body;
    this._anonymous = anonymous;
  }

  public void run() {
    Thread.currentThread().setName("CreateQuestionForLesson");
    // Remains null when the call throws, which is how the handler tells failure from success.
    ListRequest<QuestionResult> result = null;
    try {
      result = ApplicationContext.ApiComm().createQuestion(_sectionId, _lessonId, _body, _anonymous);

    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and return a null result
      switch(e.getErrorType()){
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error CreateQuestionForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          // Runs only for error types other than SERVER_ERROR, so a server-reported error does not
          // lead to the offline check.
          Connectivity.checkForOffline(_context);
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting CreateQuestionForLesson " + e.getMessage());
    }
    // One message is sent after either outcome; obj is the result list or null.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
