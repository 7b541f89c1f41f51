/*
 * Fetches institution user data on a worker thread and posts the InstitutionUser, or null on
 * failure, to the caller's Handler. Error types other than SERVER_ERROR also call
 * Connectivity.checkForOffline with the stored Activity.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.InstitutionUser;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.networking.Connectivity;

public class GetInstitutionUser implements Runnable {

  private final Handler _handler;
  private Activity _context;

  public GetInstitutionUser(Activity context, Handler handler) {
    this._context = context;
    this._handler = handler;
  }

  public void run() {
    // Stays null when getInstitutionUserData throws, so the handler reads null as failure.
    InstitutionUser iu = null;
    try {
      iu = ApplicationContext.ApiComm().getInstitutionUserData();
    } catch (Echo360Exception e) {
      switch (e.getErrorType()) {
        case "SERVER_ERROR":
          ApplicationContext.ApiLogger.logString("Echo360 Error GetInstitutionUser - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
          break;
        default:
          ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
          // Only reached for error types other than SERVER_ERROR.
          Connectivity.checkForOffline(_context);
          break;
      }
    } catch (Exception e) {
      ApplicationContext.ApiLogger.logString("Error Getting user: " + e.getMessage());
    }
    // Sent after success and after either catch block, one message per run.
    Message message = _handler.obtainMessage();
    message.obj = iu;
    _handler.sendMessage(message);
  }

}
