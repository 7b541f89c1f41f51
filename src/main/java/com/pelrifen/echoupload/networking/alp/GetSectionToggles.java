/*
 * Fetches the toggle settings for one section and posts the SectionToggles object to the handler
 * as message.obj.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;

public class GetSectionToggles implements Runnable {
    private Activity _context;
    private String _sectionId = "";
    private Handler _handler;

    public GetSectionToggles(Activity context, String sectionId, Handler handler) {
        _context = context;
        _handler = handler;
        _sectionId = sectionId;
    }

    /**
     * Runs on a worker thread; the handler delivers the message on its own looper's thread.
     */
    public void run() {
        Thread.currentThread().setName("GetSectionToggles");
        try {
            // Whatever the call returns is posted unchanged, so the handler must check the object
            // before using it.
            SectionToggles sectionToggles = ApplicationContext.ApiComm().getSectionToggles(_sectionId);
            Message message = _handler.obtainMessage();
            message.obj = sectionToggles;
            _handler.sendMessage(message);
        } catch (Echo360Exception ex) {
            switch (ex.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error GetSlideConfusionCount - Server Response [" + ex.getResponseCode() + "] Server Message: " + ex.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + ex.getErrorType() + "] Error Message: " + ex.getMessage());
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting GetSlideConfusionCount " + ex.getMessage());
        }
    }
}
