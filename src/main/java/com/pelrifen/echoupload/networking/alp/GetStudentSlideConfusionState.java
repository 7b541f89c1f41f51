/*
 * Fetches the user's confusion state for one slide in a lesson and posts it to the handler as a
 * Boolean.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetStudentSlideConfusionState implements Runnable {
   private Activity _context;
   private Handler _handler;
   private String _lessonId = "";
   private String _slideId = "";

   public GetStudentSlideConfusionState(Activity context, String lessonId, String slideId, Handler handler) {
      _context = context;
      _handler = handler;
      _lessonId = lessonId;
      _slideId = slideId;
   }

   public void run() {
      Thread.currentThread().setName("GetStudentSlideConfusionState");
      try {
         // The slide id comes before the lesson id in this call, the opposite of the constructor's
         // order.
         boolean confusionState = ApplicationContext.ApiComm().getUserSlideConfusionState(_slideId, _lessonId);
         Message message = _handler.obtainMessage();
         message.obj = Boolean.valueOf(confusionState);
         _handler.sendMessage(message);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error getUserSlideConfusionState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting getUserSlideConfusionState " + e.getMessage());
      }

   }
}
