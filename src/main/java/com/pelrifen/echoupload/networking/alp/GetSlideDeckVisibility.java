/*
 * Brings the stored visibility flag of each slide in a lesson's slide deck into line with the
 * server's per-slide visibility list. The run path loads the lesson from the local database at
 * construction and fetches the list. It builds a slide id to visibility map, writes back only the
 * slides that changed, then tells the status handler whether the UI should refresh. The static
 * blocking variant does the same matching on a lesson the caller supplies. It changes only the
 * in-memory slides, sends no message, and lets the library exception reach its caller.
 */
package com.pelrifen.echoupload.networking.alp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import co.uk.rushorm.core.RushSearch;

import com.pelrifen.alplib.models.SlideDeckSlideVisibility;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.SlideDeckVisibilityWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSlide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GetSlideDeckVisibility implements Runnable {


   private Activity _context;
   private RushLesson _lesson;
   /**
    * Forces one true message on the first successful run even when nothing changed. run clears it,
    * so a reused instance reports only real changes.
    */
   private boolean _immediateUpdate = true;
   private Handler _statusHandler;


   public GetSlideDeckVisibility(Activity context, String lessonId, Handler statusHandler, boolean immediateUpdate) {
      this._context = context;
      // The database lookup runs on the constructing thread, not inside run.
      this._lesson = (new RushSearch()).whereId(lessonId).findSingle(RushLesson.class);
      this._statusHandler = statusHandler;
      this._immediateUpdate = immediateUpdate;
   }

   public void run() {
      Thread.currentThread().setName("GetSlideDeckVisibility");
      HashMap<String, Boolean> slideVisibilityMap = new HashMap<>();

      try {
         ListRequest<SlideDeckVisibilityWrapper> visibilityRequest = ApplicationContext.ApiComm().getSlideDeckVisibility(this._lesson.slideDeck.getId(), this._lesson.getId());
         if(visibilityRequest != null && visibilityRequest.data != null) {
            // Only the first wrapper in the response is read; its slides array is copied into a
            // list just to iterate over it.
            ArrayList<SlideDeckSlideVisibility> slidesArrayList = new ArrayList<>(Arrays.asList(visibilityRequest.data.get(0).slides));
            Iterator<SlideDeckSlideVisibility> visibilityIterator = slidesArrayList.iterator();

            while(visibilityIterator.hasNext()) {
               SlideDeckSlideVisibility visibility = visibilityIterator.next();
               // Duplicate slide ids keep the last value and shrink the map, which then fails the
               // size check below.
               slideVisibilityMap.put(visibility.slideId, visibility.isVisible);
            }
         }

         boolean updated = false;
         // Visibility is applied only when the server lists exactly as many distinct slides as the
         // local deck holds. For example, 12 server entries for 12 local slides are applied, while
         // 11 for 12 leave every slide unchanged.
         if(this._lesson.slideDeck != null && this._lesson.slideDeck.slides != null && slideVisibilityMap.size() == this._lesson.slideDeck.slides.size()) {
            Iterator<RushSlide> slideIterator = this._lesson.slideDeck.slides.iterator();

            while(slideIterator.hasNext()) {
               RushSlide slide = slideIterator.next();
               boolean slideIsVisible = slideVisibilityMap.get(slide.getId());
               if(slide.isVisible != slideIsVisible) {
                  slide.isVisible = slideIsVisible;
                  // Each changed slide is saved on its own, so unchanged slides cause no database
                  // writes.
                  slide.save();
                  updated = true;
               }
            }



         }

          // A successful run with no changes and immediateUpdate false returns without posting
          // anything; only the path below posts false.
          if (updated || _immediateUpdate) {
              _immediateUpdate = false;
              // Update UI
              Message message = _statusHandler.obtainMessage();
              message.obj = true;
              _statusHandler.sendMessage(message);
          }
          return;
      } catch (Echo360Exception e) {
         switch(e.getErrorType()) {
         case "SERVER_ERROR":
            ApplicationContext.ApiLogger.logString("Echo360 Error GetSlideDeckVisibility - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            break;
         default:
            ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Getting GetSlideDeckVisibility " + e.getMessage());
      }
       // This is reached only through the catch blocks, because the success path returns above.
       Message message = _statusHandler.obtainMessage();
       message.obj = false;
       _statusHandler.sendMessage(message);
   }

   public static void getSlideDeckVisibilityBlocking(RushLesson inputLesson) throws Echo360Exception {
      HashMap<String, Boolean> slideVisibilityMap = new HashMap<>();
      ListRequest<SlideDeckVisibilityWrapper> visibilityRequest = ApplicationContext.ApiComm().getSlideDeckVisibility(inputLesson.slideDeck.getId(), inputLesson.getId());
      if(visibilityRequest != null && visibilityRequest.data != null) {
         ArrayList<SlideDeckSlideVisibility> slidesArrayList = new ArrayList<>(Arrays.asList(visibilityRequest.data.get(0).slides));
         Iterator<SlideDeckSlideVisibility> visibilityIterator = slidesArrayList.iterator();

         while(visibilityIterator.hasNext()) {
            SlideDeckSlideVisibility visibility = visibilityIterator.next();
            slideVisibilityMap.put(visibility.slideId, visibility.isVisible);
         }
      }

      if(inputLesson.slideDeck != null && inputLesson.slideDeck.slides != null && slideVisibilityMap.size() == inputLesson.slideDeck.slides.size()) {
         Iterator<RushSlide> slideIterator = inputLesson.slideDeck.slides.iterator();

         while(slideIterator.hasNext()) {
            RushSlide slide = slideIterator.next();
            // The matching is the same as in run, but the slide is not saved here, so persisting
            // is left to the caller.
            boolean slideIsVisible = slideVisibilityMap.get(slide.getId());
            if(slide.isVisible != slideIsVisible) {
               slide.isVisible = slideIsVisible;
            }
         }
      }

   }
}
