/*
 * Fetches a lesson's notebook on a worker thread and posts the data field of the returned
 * ListRequest to the caller's Handler. A message is sent only when the call succeeds. On any
 * caught exception the error is logged and the handler receives nothing, so callers should not
 * count on a reply to end a wait.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetNotebookForLesson implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _lessonId;

  public GetNotebookForLesson(Activity context, String lessonId, Handler handler) {
    this._context = context;
    this._handler = handler;
    this._lessonId = lessonId;
  }

  public void run() {
    Thread.currentThread().setName("GetNotebookForLesson");
    try {
      // Raw ListRequest, so message.obj is untyped and the handler must cast it to the element
      // type it expects.
      ListRequest result = ApplicationContext.ApiComm().getLessonNotebook(_lessonId);
      Message message = _handler.obtainMessage();
      message.obj = result.data;
      _handler.sendMessage(message);
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error GetNotebookForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting GetNotebookForLesson " + e.getMessage());
    }
  }
}
