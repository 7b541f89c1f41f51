/*
 * Fetches the user's confusion state for a lesson's video at a given time and posts the Boolean
 * result to the handler.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetStudentVideoConfusionState implements Runnable {
   private Activity _context;
   private Handler _handler;
   private String _lessonId = "";
   private int _time = 0;

   public GetStudentVideoConfusionState(Activity context, String lessonId, long time, Handler handler) {
      _context = context;
      _handler = handler;
      _lessonId = lessonId;
      // The cast keeps only the low 32 bits, so a time above Integer.MAX_VALUE wraps; for example,
      // 2147483648 becomes -2147483648.
      _time = (int)time;
   }

   public void run() {
      Thread.currentThread().setName("GetStudentVideoConfusionState");
      try {
         Boolean confusionState = ApplicationContext.ApiComm().getVideoSceneConfusionForUser(_lessonId, _time);
         Message message = _handler.obtainMessage();
         // The Boolean is posted as returned, so a null result reaches the handler as null.
         message.obj = confusionState;
         _handler.sendMessage(message);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error GetStudentVideoConfusionState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting GetStudentVideoConfusionState " + e.getMessage());
      }

   }
}
