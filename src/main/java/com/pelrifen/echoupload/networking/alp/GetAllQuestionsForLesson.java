package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.wrappers.QuestionResultWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

import java.util.ArrayList;

/**
 * Gathers every page of questions for the lesson into one list and posts that list.
 */
public class GetAllQuestionsForLesson implements Runnable {

  private Activity _context;
  private Handler _handler;
  private String _sectionId;
  private String _lessonId;
  private ArrayList<QuestionResult> _resultArray;

  public GetAllQuestionsForLesson(Activity context, String sectionId, String lessonId, Handler handler) {
    this._context = context;
    this._handler = handler;
    this._sectionId = sectionId;
    this._lessonId = lessonId;
    this._resultArray = new ArrayList<>();
  }

  public void run() {
    Thread.currentThread().setName("GetAllQuestionsForLesson");
    try {
      QuestionResultWrapper qrw = ApplicationContext.ApiComm().searchQuestionsForSection(_sectionId, _lessonId);
      // Both counts must be non-zero; num is checked here, before it becomes the divisor below.
      if(qrw.total != 0 && qrw.num != 0) {
        //check to see if we got all the results back, if not, we need to get even more,
        if(qrw.num.equals(qrw.total)){
          _resultArray.addAll(qrw.results);
        } else {
          //figure out how many pages we need in total.
          int iterationCount = (int) Math.ceil((double) qrw.total / (double) qrw.num);
          _resultArray.addAll(qrw.results);

          //we need to get (iterationCount - 1) via api call at this point.
          for(int i = 1; i < iterationCount; i++){
            QuestionResultWrapper apiResult = ApplicationContext.ApiComm().searchQuestionsForSection(_sectionId, _lessonId, i);
            _resultArray.addAll(apiResult.results);
          }
        }
      }
    } catch (Echo360Exception e) {
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error GetAllQuestionsForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting GetVideoConfusionCounts " + e.getMessage());
    }

    // Posted once, also after a failure (with what was gathered), so the caller's spinner stops.
    Message message = _handler.obtainMessage();
    message.obj = _resultArray;
    _handler.sendMessage(message);
  }
}
