/*
 * Downloads the lessons of each given section in turn and passes each batch, with its section, to
 * DatabaseLoader.parseAndLoadLessons. The caller's Handler gets one message. It carries true after
 * the loop finishes, or the Echo360Exception itself if one is thrown, which also stops the
 * remaining sections.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.database.DatabaseLoader;
import com.pelrifen.echoupload.model.db.RushSection;

import java.util.List;

public class GetLessonsForSections implements Runnable {

  private final Handler _handler;
  private final List<RushSection> _sectionList;
  private Activity _context;

  public GetLessonsForSections(Activity context, Handler handler, List<RushSection> sectionList) {
    this._context = context;
    this._handler = handler;
    this._sectionList = sectionList;
  }

  public void run() {

    // Obtained once before the loop; the early-return path and the final send both use it, and at
    // most one of them runs.
    Message message = _handler.obtainMessage();

    // this runs synchronously; one loader instance is reused for every section.
    DatabaseLoader syncWrap = new DatabaseLoader(null);
    for(RushSection rs : _sectionList){
      try {
        syncWrap.parseAndLoadLessons(ApplicationContext.ApiComm().getLessonsForSection(rs.getId()), rs);
      } catch (Echo360Exception e) {
        // The exception object goes to the handler so it can inspect the error; sections after
        // this one are not fetched.
        message.obj = e;
        _handler.sendMessage(message);
        ApplicationContext.ApiLogger.logString("Echo360Exception Getting GetLessonsForSection for Section: " + e.getMessage());
        return;
      } catch (Exception e) {
        // Other exceptions only skip this section; the loop continues and the run can still report
        // true.
        ApplicationContext.ApiLogger.logString("Error Getting GetLessonsForSection for Section: " + e.getMessage());
      }
    }
    // True means the loop completed, even if the generic catch above skipped some sections.
    message.obj = true;
    _handler.sendMessage(message);
  }
}
