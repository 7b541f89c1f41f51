/*
 * Fetches a lesson's notebook from the API on a worker thread and merges it into the lesson's
 * stored bookmarks. Each returned note updates the stored bookmark with the same id, or creates
 * and registers a new one. Stored bookmarks whose ids the server no longer returns are then
 * removed. The lesson is saved only after both passes succeed. One message goes to the given
 * handler at the end: its obj is Boolean true on success, or false if any exception was thrown, in
 * which case nothing is saved.
 */
package com.pelrifen.echoupload.database;

import android.os.Handler;
import android.os.Message;

import co.uk.rushorm.core.RushCore;

import com.pelrifen.alplib.models.Bookmark;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.db.RushBookmark;
import com.pelrifen.echoupload.model.db.RushLesson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserdataLoader implements Runnable {
    private final RushLesson _lesson;
    private final Handler _mHandler;
    private String TAG = "UserdataLoader";

    public UserdataLoader(RushLesson lessonData, Handler uiHandler) {
        _lesson = lessonData;
        _mHandler = uiHandler;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("UserdataLoader");
        // Obtained before the try so the success path and both catch blocks send this same
        // message, once on each path.
        Message finishedMessage = _mHandler.obtainMessage();
        try {
            Map<String, String> bmIDs = new HashMap<String, String>();
            List<String> remIDs = new ArrayList<String>();
            // Ids are captured before the merge, so bookmarks created below are not in this list
            // and can never be picked for deletion in the second pass.
            for(int i = 0; i < _lesson.bookmarks.size(); i++) {
                remIDs.add(_lesson.bookmarks.get(i).getId());
            }

            ListRequest<Bookmark> myRequest = ApplicationContext.ApiComm().getLessonNotebook(_lesson.getId());
            if(myRequest.data.size() > 0) {
               for(Bookmark itm: myRequest.data ) {
                   // Only the keys of this map are read later, as the set of ids the server still
                   // has.
                   bmIDs.put(itm.note.id, itm.note.text);
                   RushBookmark dbBookmark = null;
                   for(RushBookmark rushBookmark: _lesson.bookmarks) {
                       if(rushBookmark.getId().equals(itm.note.id)) {
                           dbBookmark = rushBookmark;
                           break;
                       }
                   }
                   if(dbBookmark == null) {
                       dbBookmark = new RushBookmark();
                       // Registers the new record with the store under the server's note id before
                       // it joins the lesson's list.
                       RushCore.getInstance().registerObjectWithId(dbBookmark, itm.note.id);
                       _lesson.bookmarks.add(dbBookmark);
                   }

                   //Update the data in our persisted bookmarks
                   dbBookmark.isBookmark = itm.note.bookmark;
                   dbBookmark.displayText = itm.note.text;
                   ApplicationContext.ApiLogger.logString("Creating Bookmark [" + itm.note.id + "] in Database");

                   // The type comes from which content references are non-empty: both gives
                   // multiple, only the slide id gives slide, and only the video id gives video.
                   // With neither, the type and media fields keep their current values.
                   if(itm.note.slideContentRefId != null && !itm.note.slideContentRefId.isEmpty() && itm.note.videoContentRefId != null && !itm.note.videoContentRefId.isEmpty()) {
                       // Bookmark is a mixed bookmark type.
                       dbBookmark.type = "multiple";
                       // The content objects are read without null checks; an exception here ends
                       // the run through the general catch, so the lesson is not saved and false
                       // is reported.
                       dbBookmark.slideBookmark.slideId = itm.slideContentRef.id;
                       dbBookmark.slideBookmark.slideNum = itm.slideContentRef.content.slideNum;
                       dbBookmark.slideBookmark.thumbnailUrl = itm.slideContentRef.content.thumbnailUrl;
                       dbBookmark.videoBookmark.duration = itm.videoContentRef.content.duration;
                       dbBookmark.videoBookmark.timestamp = itm.videoContentRef.content.timestamp;
                       dbBookmark.videoBookmark.thumbnailUrl = itm.videoContentRef.content.thumbnailUrl;
                   } else if(itm.note.slideContentRefId != null && !itm.note.slideContentRefId.isEmpty()) {
                       // Bookmark is Slide type
                       dbBookmark.type = "slide";
                       dbBookmark.slideBookmark.slideId = itm.slideContentRef.id;
                       dbBookmark.slideBookmark.slideNum = itm.slideContentRef.content.slideNum;
                       dbBookmark.slideBookmark.thumbnailUrl = itm.slideContentRef.content.thumbnailUrl;
                   } else if(itm.note.videoContentRefId != null && !itm.note.videoContentRefId.isEmpty()) {
                       // Bookmark is Video type
                        dbBookmark.type = "video";
                        dbBookmark.videoBookmark.duration = itm.videoContentRef.content.duration;
                        dbBookmark.videoBookmark.timestamp = itm.videoContentRef.content.timestamp;
                        dbBookmark.videoBookmark.thumbnailUrl = itm.videoContentRef.content.thumbnailUrl;
                   }
                }
            }

            // Removal pass. Example: stored ids are A and B and the server returns B and C; A is
            // removed here, while B was updated and C added above.
            for(int key = 0; key < remIDs.size(); key++) {
                if(!bmIDs.containsKey(remIDs.get(key))) {
                    for(RushBookmark itm: _lesson.bookmarks) {
                        if(itm.getId() != null && itm.getId().equals(remIDs.get(key))) {
                            ApplicationContext.ApiLogger.logString("Deleting Bookmark [" + remIDs.get(key) + "] From Database");
                            // Breaking right after the remove keeps the for-each iterator from
                            // advancing over the changed list.
                            _lesson.bookmarks.remove(itm);
                            break;
                        }
                    }
                }
            }
            // Saving happens only here, after both passes, so a failure anywhere above leaves the
            // persisted lesson unsaved.
            _lesson.save();
            finishedMessage.obj = true;
            _mHandler.sendMessage(finishedMessage);
        }
        catch(Echo360Exception e) {
            // Server errors log the response code and server message; every other error type logs
            // its type and message.
            switch(e.getErrorType()) {
                case "SERVER_ERROR":
                    ApplicationContext.ApiLogger.logString("Echo360 Error GetNotebookForLesson - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
                    break;
                default:
                    ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
            }
            finishedMessage.obj = false;
            _mHandler.sendMessage(finishedMessage);
        }
        catch(Exception e) {
            ApplicationContext.ApiLogger.logString("Error Getting GetNotebookForLesson " + e.getMessage());
            finishedMessage.obj = false;
            _mHandler.sendMessage(finishedMessage);
        }
    }
}
