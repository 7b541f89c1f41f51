/*
 * Sends one media view record for a lesson under an institution and posts to the handler, as a
 * Boolean, whether the server accepted it.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.postdata.MediaView;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class SetMediaView implements Runnable {
   private Activity _context;
   private final Handler _handler;
   private final String _institutionId;
   private final String _lessonId;
   private final MediaView _mediaView;

   public SetMediaView(Activity context, String institutionId, String lessonId, MediaView mediaView, Handler handler) {
      _context = context;
      _handler = handler;
      _institutionId = institutionId;
      _lessonId = lessonId;
      _mediaView = mediaView;
   }


   public void run() {
      // Stays false unless the call returns true, so every exception path posts false.
      boolean mediaViewSent = false;

      try {
         mediaViewSent = ApplicationContext.ApiComm().setMediaView(_institutionId, _lessonId, _mediaView);
         if(mediaViewSent) {
            ApplicationContext.ApiLogger.logString("Successfully sent media view");
         } else {
            ApplicationContext.ApiLogger.logString("Did not send Media View");
         }
      } catch (Echo360Exception e) {
         // Here every library error type shares one log line, and no offline check is made.
         ApplicationContext.ApiLogger.logString("Echo360 Server Error: " + e.getErrorType() + " -- " + e.getServerMessage());
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Unknown Error: " + e.getMessage());
      }

      // The message is sent on every path, so the handler gets exactly one reply per run.
      Message message = _handler.obtainMessage();
      message.obj = Boolean.valueOf(mediaViewSent);
      _handler.sendMessage(message);
   }
}
