/*
 * Fetches the confusion counts for a lesson's video scenes and posts the response's data list to
 * the handler, not the wrapping response.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetVideoConfusionCounts implements Runnable {
   private Activity _context;
   private Handler _handler;
   private String _lessonId = "";

   public GetVideoConfusionCounts(Activity context, String lessonId, Handler handler) {
      _context = context;
      _handler = handler;
      _lessonId = lessonId;
   }

   public void run() {
      Thread.currentThread().setName("GetVideoConfusionCounts");
      try {
         // Because the raw ListRequest type is used, the element type of data is not checked here;
         // the handler must cast the list itself.
         ListRequest confusionCounts = ApplicationContext.ApiComm().getVideoScenesConfusionCount(_lessonId);
         Message message = _handler.obtainMessage();
         // A null response throws here and is only logged by the generic catch, so, like any
         // failure, it sends no message.
         message.obj = confusionCounts.data;
         _handler.sendMessage(message);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error GetVideoConfusionCounts - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting GetVideoConfusionCounts " + e.getMessage());
      }

   }
}
