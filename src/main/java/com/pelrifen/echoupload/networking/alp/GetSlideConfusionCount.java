/*
 * Asks the server for the confusion count of one slide in one lesson and posts that count to the
 * handler as an Integer.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetSlideConfusionCount implements Runnable {
   private Activity _context;
   private Handler _handler;
   private String _lessonId = "";
   private String _slideId = "";

   public GetSlideConfusionCount(Activity context, String lessonId, String slideId, Handler handler) {
      _context = context;
      _handler = handler;
      _lessonId = lessonId;
      _slideId = slideId;
   }

   public void run() {
      Thread.currentThread().setName("GetSlideConfusionCount");
      try {
         // The slide id goes first and the lesson id second, the reverse of the constructor's
         // parameter order.
         ListRequest<Integer> confusionCount = ApplicationContext.ApiComm().getSlideConfusionCount(_slideId, _lessonId);
         int count = 0;
         // A null response is posted as 0. Otherwise the first list element is unboxed, so a
         // response whose data is [3] posts Integer 3.
         if(confusionCount != null) {
            count = confusionCount.data.get(0);
         }

         Message message = _handler.obtainMessage();
         message.obj = Integer.valueOf(count);
         _handler.sendMessage(message);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error GetSlideConfusionCount - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting GetSlideConfusionCount " + e.getMessage());
      }

   }
}
