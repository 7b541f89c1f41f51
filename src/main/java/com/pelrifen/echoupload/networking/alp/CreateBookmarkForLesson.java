/*
 * Creates a bookmark on a lesson on a worker thread and reports the outcome to the caller's
 * Handler. run makes a slide bookmark when a slide id is given, and otherwise a video bookmark at
 * the stored video time. It then posts one Message whose obj is a Boolean, so a failed call still
 * yields a message carrying false.
 */
package com.pelrifen.echoupload.networking.alp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class CreateBookmarkForLesson implements Runnable {

  private Context _context;
  private Handler _handler;
  private String _lessonId;
  private String _slideId;
  /**
   * Video position passed to createVideoBookmark; ignored whenever a slide id is set.
   */
  private int _videoTime;

  public CreateBookmarkForLesson(Context context, String lessonId, String slideId, int videoTime, Handler handler){
    this._context = context;
    this._handler = handler;
    this._lessonId = lessonId;
    this._slideId = slideId;
    this._videoTime = videoTime;
  }

  public void run() {
    Thread.currentThread().setName("CreateBookmarkForLesson");
    // Stays false if the API call throws, which is what the handler sees on failure.
    boolean result = false;
    try {
      // A non-null slide id takes priority: slideId "s1" with videoTime 42 creates a slide
      // bookmark, and 42 is never sent.
      if(_slideId != null){
        ApplicationContext.ApiLogger.logString("createSlideBookmark");
        result = ApplicationContext.ApiComm().createSlideBookmark(_lessonId, _slideId);
      } else {
        ApplicationContext.ApiLogger.logString("createVideoBookmark");
        result = ApplicationContext.ApiComm().createVideoBookmark(_lessonId, _videoTime);
      }
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and report a failed result
      switch(e.getErrorType()){
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error CreateBookmarkForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting CreateBookmarkForLesson " + e.getMessage());
    }
    // Sent after both catch blocks so the handler is notified on success and failure alike; obj
    // holds the autoboxed Boolean.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
