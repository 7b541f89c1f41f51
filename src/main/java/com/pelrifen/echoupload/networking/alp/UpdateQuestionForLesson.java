/*
 * Edits the body and anonymity flag of an existing question in a lesson on the server, then passes
 * the parsed reply to a Handler. run() calls the API once and logs any failure by error type.
 * Failures other than SERVER_ERROR also run an offline check against the Activity. Afterwards one
 * Message is always posted, whose obj is the returned ListRequest, or null if the call threw.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class UpdateQuestionForLesson implements Runnable {

    // Members
    private Handler _handler;
    private String _sectionId;
    private String _lessonId;
    private String _questionId;
    private String _body;
    /**
     * A boxed Boolean, passed to the API exactly as the caller gave it.
     */
    private Boolean _anonymous;
    private Activity _context;

    public UpdateQuestionForLesson( Activity context, String sectionId, String lessonId, String questionId, String body, Boolean anonymous, Handler handler) {
        _context = context;
        _handler = handler;
        _sectionId = sectionId;
        _lessonId = lessonId;
        _questionId = questionId;
        _body = body;
        _anonymous = anonymous;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UpdateQuestionForLesson");
        // Null until the call succeeds, so a null obj in the posted Message signals a failed
        // update.
        ListRequest<QuestionResult> result = null;
        try {
            // The question id goes first here, ahead of the section and lesson ids, unlike in the
            // constructor.
            result = ApplicationContext.ApiComm().updateQuestion(_questionId, _sectionId, _lessonId, _body, _anonymous);
        } catch (Echo360Exception e) {
            // A SERVER_ERROR is only logged; any other type also asks Connectivity to check for
            // offline state.
            switch (e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error UpdateQuestionForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
                    Connectivity.checkForOffline(_context);
                    break;
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting UpdateQuestionForLesson " + ex.getMessage());
        }

        Message completeMessage = _handler.obtainMessage();
        completeMessage.obj = result;
        _handler.sendMessage( completeMessage );
    }
}
