/*
 * Runs as a Runnable to record on the server whether the student is confused by one slide of a
 * lesson, then reports the outcome to a Handler. The constructor stores every argument, and run()
 * makes one API call. On any exception the error is logged by its type, and the Message obj stays
 * a Boolean false. Error types other than SERVER_ERROR also trigger an offline check against the
 * given Activity.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class SetStudentSlideConfusionState implements Runnable {

    // Members
    private Handler _handler;
    private String _lessonId;
    private String _slideId;
    private boolean _isConfused;
    private Activity _context;

    /**
     * Only stores the arguments; no network work happens until run() executes.
     */
    public SetStudentSlideConfusionState( Activity context, String lessonId, String slideId, boolean isConfused, Handler handler) {
        _context = context;
        _handler = handler;
        _lessonId = lessonId;
        _slideId = slideId;
        _isConfused = isConfused;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("SetStudentSlideConfusionState");
        boolean result = false;
        try {
            // The API takes the slide id before the lesson id, the reverse of the constructor's
            // order.
            result = ApplicationContext.ApiComm().setUserSlideConfusionState(_slideId, _lessonId, _isConfused);
        } catch (Echo360Exception e) {
            // A SERVER_ERROR only logs the response code and server message; every other error
            // type also runs Connectivity.checkForOffline with the stored Activity.
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error setUserSlideConfusionState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    Connectivity.checkForOffline(_context);
                    break;
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting setUserSlideConfusionState " + ex.getMessage());
        }
        // Sent after a failure too, as false, so the handler always hears back.
        Message completeMessage = _handler.obtainMessage();
        completeMessage.obj = result;
        _handler.sendMessage(completeMessage);
    }
}
