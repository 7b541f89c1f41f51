/*
 * Runs as a Runnable to record on the server whether the student is confused at a point in a
 * lesson's video, then reports a Boolean outcome to a Handler. run() makes one API call with the
 * stored lesson id, time and flag. On any exception the result stays false and the error is
 * logged. Every Echo360Exception type except SERVER_ERROR also triggers an offline check against
 * the Activity.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class SetStudentVideoConfusionState implements Runnable {

    // Members
    private Activity _context;
    private Handler _handler;
    private String _lessonId;
    /**
     * Video position handed to the API, in whatever unit the caller supplied.
     */
    private int _time;
    private boolean _isConfused;

    public SetStudentVideoConfusionState( Activity context, String lessonId, long time, boolean isConfused, Handler handler) {
        _context = context;
        _handler = handler;
        _lessonId = lessonId;
        // The narrowing cast keeps a long that fits in an int, such as 90000, exactly; for larger
        // values only the low 32 bits are kept.
        _time = (int)time;
        _isConfused = isConfused;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("SetStudentVideoConfusionState");
        boolean result = false;
        try {
            result = ApplicationContext.ApiComm().setUserVideoConfusionState(_lessonId, _time, _isConfused);
        } catch (Echo360Exception e) {
            // Only non-SERVER_ERROR types lead to the offline check; a server reply is just logged
            // with its code and message.
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error SetStudentVideoConfusionState - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    Connectivity.checkForOffline(_context);
                    break;
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting SetStudentVideoConfusionState " + ex.getMessage());
        }
        // Sent after a failure too, as false, so the handler always hears back.
        Message completeMessage = _handler.obtainMessage();
        completeMessage.obj = result;
        _handler.sendMessage(completeMessage);
    }
}
