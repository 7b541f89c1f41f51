/*
 * Sets or clears the like on a question response and posts the id string the server returns to the
 * handler; when the request fails, null is posted instead.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class SetResponseLikeState implements Runnable {
   private Activity _context;
   private Handler _handler;
   private boolean _liked = false;
   private String _responseId = "";

   public SetResponseLikeState(Activity context, String responseId, boolean liked, Handler handler) {
      _context = context;
      _handler = handler;
      _responseId = responseId;
      _liked = liked;
   }

   public void run() {
      Thread.currentThread().setName("SetResponseLikeState");
      // Stays null until the call succeeds, so any exception posts null as the failure signal.
      String responseId = null;

      try {
         responseId = ApplicationContext.ApiComm().setResponseLikeState(_responseId, _liked);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error SetResponseLikeState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         // Only non-server error types pass the activity to Connectivity.checkForOffline; server
         // errors are just logged.
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
            Connectivity.checkForOffline(_context);
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting SetResponseLikeState " + e.getMessage());
      }

      // A message is sent on every path, exactly once per run.
      Message message = _handler.obtainMessage();
      message.obj = responseId;
      _handler.sendMessage(message);
   }
}
