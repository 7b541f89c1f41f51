/*
 * Sends edited text for an existing note id to the server and hands the server's String reply to a
 * Handler. On success run() posts the reply and returns at once. On any exception it logs the
 * error and falls through to post the initial empty string instead. Unlike the other tasks in this
 * package that take an Activity, it has no Activity and makes no offline check.
 */
package com.pelrifen.echoupload.networking.alp;

import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class UpdateNoteForLesson implements Runnable {

    // Members
    private Handler _handler;
    private String _noteId;
    private String _noteText;

    public UpdateNoteForLesson( String noteId, String noteText, Handler handler) {
        _handler = handler;
        _noteId = noteId;
        _noteText = noteText;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UpdateNoteForLesson");
        // Stays empty when the update fails, so a failure Message carries an empty string rather
        // than null.
        String result = "";
        try {
            ApplicationContext.ApiLogger.logString("updateNote");
            result = ApplicationContext.ApiComm().updateNote(_noteId, _noteText);
            Message completeMessage = _handler.obtainMessage();
            completeMessage.obj = result;
            _handler.sendMessage(completeMessage);
            // Returning here stops the trailing send below from posting a second Message for the
            // same call.
            return;
        }  catch (Echo360Exception e) {
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error CreateBookmarkForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    break;
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting CreateBookmarkForLesson " + ex.getMessage());
        }
        Message completeMessage = _handler.obtainMessage();
        completeMessage.obj = result;
        _handler.sendMessage(completeMessage);
    }
}
