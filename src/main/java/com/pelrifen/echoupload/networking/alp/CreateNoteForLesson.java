/*
 * Creates a text note on a lesson on a worker thread and posts the API's String result to the
 * caller's Handler. run builds a CreateNote from the lesson id and text. It attaches either a
 * slide reference (deck id plus slide id) or a video reference (video id plus time), choosing by
 * whether a slide deck id was supplied. Both branches send the note through createLessonNote, and
 * on errors the handler receives an empty string instead.
 */
package com.pelrifen.echoupload.networking.alp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.postdata.CreateNote;
import com.pelrifen.alplib.models.postdata.CreateNoteSlideRef;
import com.pelrifen.alplib.models.postdata.CreateNoteVideoRef;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class CreateNoteForLesson implements Runnable {

  private Context _context;
  private Handler _handler;
  private String _lessonId;
  private String _noteText;
  private String _slideDeckId;
  private String _slideId;
  private String _videoId;
  /**
   * Position in the video, used only for the video reference when no slide deck id is given.
   */
  private int _videoTime;

  public CreateNoteForLesson(Context context, String lessonId, String noteText, String slideDeckId, String slideId, String videoId, int videoTime, Handler handler){
    this._context = context;
    this._handler = handler;
    this._lessonId = lessonId;
    this._noteText = noteText;
    this._slideDeckId = slideDeckId;
    this._slideId = slideId;
    this._videoId = videoId;
    this._videoTime = videoTime;
  }

  public void run() {
    Thread.currentThread().setName("CreateNoteForLesson");
    // Empty rather than null, so a failed call still delivers a non-null String that the handler
    // can test with isEmpty.
    String result = "";
    try {
      // The slide deck id alone picks the branch: a null slide id with a non-null deck id still
      // yields a slide reference, and the video fields are then ignored.
      if(_slideDeckId != null){
        ApplicationContext.ApiLogger.logString("createSlideNote");
        CreateNote cn = new CreateNote(_lessonId, _noteText);
        // Only one of slideRef and videoRef is assigned in each branch; the other keeps whatever
        // CreateNote's constructor gave it.
        cn.slideRef = new CreateNoteSlideRef(_slideDeckId, _slideId);
        result = ApplicationContext.ApiComm().createLessonNote(_lessonId, cn);
      } else {
        ApplicationContext.ApiLogger.logString("createVideoNote");
        CreateNote cn = new CreateNote(_lessonId, _noteText);
        cn.videoRef = new CreateNoteVideoRef(_videoId, _videoTime);
        result = ApplicationContext.ApiComm().createLessonNote(_lessonId, cn);
      }
    } catch (Echo360Exception e) {
      // Don't crash, just log the error message, and report an empty result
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
    // Posted after the catch blocks, so one message follows each run whether or not the call
    // succeeded.
    Message message = _handler.obtainMessage();
    message.obj = result;
    _handler.sendMessage(message);
  }
}
