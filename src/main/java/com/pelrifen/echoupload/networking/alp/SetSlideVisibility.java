/*
 * Flips one slide's visibility on the server and, on success, in its stored record, then reports
 * to the handler. When the server refuses the change, an error dialog with an OK button is shown.
 * A library exception is posted as the message object itself, and otherwise a Boolean is posted,
 * so the handler must check the type of message.obj.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.utils.DialogConfirm;

public class SetSlideVisibility implements Runnable {
   private final Context _context;
   private final Handler _mHandler;
   private final RushSlide _mySlide;
   private final String _lessonId;

   public SetSlideVisibility(Context mContext, String mLessonId, RushSlide mySlide, Handler mHandler) {
      this._context = mContext;
      this._lessonId = mLessonId;
      this._mySlide = mySlide;
      this._mHandler = mHandler;
   }

   public void run() {
      // The message is obtained up front so that the exception path and the normal path each send
      // this single instance exactly once.
      Message message = this._mHandler.obtainMessage();
      boolean visibilitySet = false;

      try {
         // The requested state is the negation of the current local flag, so a visible slide asks
         // to be hidden.
         visibilitySet = ApplicationContext.ApiComm().setSlideVisibility(this._mySlide.getId(), this._lessonId, !this._mySlide.isVisible);
         if(visibilitySet) {
            // The local flag is flipped and saved only after the server confirms, which keeps the
            // record in step with the server.
            this._mySlide.isVisible = !this._mySlide.isVisible;
            this._mySlide.save();
         } else {
            AlertDialog.Builder builder = DialogConfirm.create(this._context, this._context.getString(R.string.slide_grid_visibility_error_body));
            builder.setPositiveButton(this._context.getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int i) {
                  if(dialogInterface != null) {
                     dialogInterface.dismiss();
                  }

               }
            });
            // The dialog is shown with false as the second argument, and the OK button simply
            // dismisses it.
            DialogConfirm.showDialog(builder, false);
         }
      } catch (Echo360Exception e) {
         // The exception object itself is posted and run returns early, so no Boolean follows.
         message.obj = e;
         this._mHandler.sendMessage(message);
         ApplicationContext.ApiLogger.logString("Echo360Exception Getting GetLessonsForSection for Section: " + e.getMessage());
         return;
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Setting setSlideVisibility " + e.getMessage());
      }

      message.obj = Boolean.valueOf(visibilitySet);
      this._mHandler.sendMessage(message);
   }
}
