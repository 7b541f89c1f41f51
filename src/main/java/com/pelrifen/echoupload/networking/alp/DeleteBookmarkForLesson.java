/*
 * Deletes a bookmark by id on a worker thread and posts the API's Boolean outcome to the caller's
 * Handler. On success the message is sent from inside the try block and run returns at once. On
 * any caught exception, run falls through to a second send carrying the result.
 */
package com.pelrifen.echoupload.networking.alp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class DeleteBookmarkForLesson implements Runnable {

  private Context _context;
  private Handler _handler;
  private String _bookmarkId;

  public DeleteBookmarkForLesson(Context context, String bookmarkId, Handler handler){
    this._context = context;
    this._handler = handler;
    this._bookmarkId = bookmarkId;
  }

  public void run() {
    Thread.currentThread().setName("DeleteBookmarkForLesson");
    // Stays false when deleteBookmark throws, so the fallback message reports failure.
    boolean result = false;
    try {
      ApplicationContext.ApiLogger.logString("deleteBookmark");
      result = ApplicationContext.ApiComm().deleteBookmark(_bookmarkId);
      Message message = _handler.obtainMessage();
      message.obj = result;
      _handler.sendMessage(message);
      // Returning here keeps the send below from running, so a successful run posts one message,
      // not two.
      return;
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and report a failed result
      switch(e.getErrorType()){
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error DeleteBookmarkForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting DeleteBookmarkForLesson " + e.getMessage());
    }
    // Reached only through a catch block, which keeps a failure from leaving the caller without a
    // message.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
