/*
 * Sets or clears the like on a question and posts the id string the server returns to the handler;
 * when the request fails, null is posted instead.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class SetQuestionLikeState implements Runnable {
   private Activity _context;
   private Handler _handler;
   private boolean _liked = false;
   private String _questionId = "";

   public SetQuestionLikeState(Activity context, String questionId, boolean liked, Handler handler) {
      _context = context;
      _handler = handler;
      _questionId = questionId;
      _liked = liked;
   }

   public void run() {
      Thread.currentThread().setName("SetQuestionLikeState");
      // Stays null until the call succeeds, so any exception posts null as the failure signal.
      String questionId = null;

      try {
         questionId = ApplicationContext.ApiComm().setQuestionLikeState(_questionId, _liked);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error SetQuestionLikeState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         // Only non-server error types pass the activity to Connectivity.checkForOffline; server
         // errors are just logged.
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
            Connectivity.checkForOffline(_context);
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting SetQuestionLikeState " + e.getMessage());
      }

      // A message is sent on every path, exactly once per run.
      Message message = _handler.obtainMessage();
      message.obj = questionId;
      _handler.sendMessage(message);
   }
}
