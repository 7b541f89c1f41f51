/*
 * Fetches one question and, when it reports any responses, its responses too, then posts the
 * combined QuestionWithResponses object to the handler as message.obj. On failure nothing is
 * posted, so the receiver gets no reply. Errors other than server errors also pass the activity to
 * Connectivity.checkForOffline.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.QuestionWithResponses;
import com.pelrifen.echoupload.networking.Connectivity;

public class GetQuestionWithResponses implements Runnable {
   private Activity _context;
   private Handler _handler;
   private String _questionId = "";

   public GetQuestionWithResponses(Activity context, String questionId, Handler handler) {
      _context = context;
      _handler = handler;
      _questionId = questionId;
   }

   public void run() {
      // Naming the worker thread makes this request easy to pick out in thread dumps and logs.
      Thread.currentThread().setName("GetQuestionWithResponses");
      try {
         QuestionWithResponses questionWithResponse = new QuestionWithResponses();
         // Only the first entry of the returned data list is used; an empty list throws, lands in
         // the generic catch and sends no message.
         questionWithResponse.questionData = ApplicationContext.ApiComm().getQuestion(_questionId).data.get(0);
         // The second request is skipped when the count is zero, so a question with responseCount
         // 0 costs one call and is posted with its responses list untouched.
         if(questionWithResponse.questionData.question.responseCount.intValue() > 0) {
            ListRequest resp = ApplicationContext.ApiComm().getResponsesForQuestion(_questionId);
            if(resp != null) {
               questionWithResponse.responses.addAll(resp.data);
            }
         }

         Message message = _handler.obtainMessage();
         message.obj = questionWithResponse;
         _handler.sendMessage(message);
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error GetQuestionWithResponses - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
            Connectivity.checkForOffline(_context);
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting GetQuestionWithResponses " + e.getMessage());
      }

   }
}
