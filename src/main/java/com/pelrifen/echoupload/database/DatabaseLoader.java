/*
 * Copies the signed-in user's sections, terms, courses, lessons, media files and slide decks from
 * the API into the Rush ORM store. run fetches the sections for the current user role, creates
 * each missing section or patches an existing one, and resolves its term and course through
 * per-instance maps so each term or course id is searched at most once per loader; then it posts a
 * message to the handler whether or not the fetch succeeded. parseAndLoadLessons reconciles one
 * section's lessons: it sends each kept lesson to createOrUpdateLesson and drops stored lessons
 * the response no longer lists. parseAndLoadSlideDeck is static and rebuilds a deck by media id.
 * Lesson and slide timestamps share one static formatter.
 */
package com.pelrifen.echoupload.database;

import android.os.Handler;
import android.os.Message;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;

import com.pelrifen.alplib.models.AlpSize;
import com.pelrifen.alplib.models.LessonInfo;
import com.pelrifen.alplib.models.MediaFile;
import com.pelrifen.alplib.models.SectionInfo;
import com.pelrifen.alplib.models.SlideDeckSlide;
import com.pelrifen.alplib.models.Video;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.LessonsWrapper;
import com.pelrifen.alplib.models.wrappers.SlideDeckSlideWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.db.RushCourse;
import com.pelrifen.echoupload.model.db.RushImage;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushMedia;
import com.pelrifen.echoupload.model.db.RushSection;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.model.db.RushSlideDeck;
import com.pelrifen.echoupload.model.db.RushTerm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DatabaseLoader implements Runnable {

    private String TAG = "DatabaseLoader";

    /**
     * The pattern has no zone field, so the GMT zone set in the constructor and in
     * parseAndLoadSlideDeck decides which instant the text maps to; being static, it is shared by
     * every loader and by the static slide deck method.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private final Handler _mHandler;

    /**
     * Terms already resolved by this loader, keyed by term id, so later sections with the same
     * term reuse that object instead of searching the store again; the map lives as long as the
     * instance, across repeated runs.
     */
    private Map<String, RushTerm> savedTerms;
    /**
     * Same cache as savedTerms, for courses keyed by course id.
     */
    private Map<String, RushCourse> savedCourses;

    public DatabaseLoader(Handler handler) {
        _mHandler = handler;
        savedTerms = new HashMap<>();
        savedCourses = new HashMap<>();
        // Sets GMT on the shared static formatter so lesson timestamps are read as UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Syncs sections only; lessons and slide decks are loaded through the other public methods
     * with their own responses.
     */
    public void run() {

        try {
            // Holds one SectionInfo per section the user has in the configured role; an exception
            // here or in the loop jumps to the catch blocks, and sections processed before it stay
            // saved.
            final ListRequest<SectionInfo> apiResponse = ApplicationContext.ApiComm().getUserSections(ApplicationContext.AlpUserRole);

            if (apiResponse.data.size() > 0) {
                for (SectionInfo sectionInfo : apiResponse.data) {

                    RushSearch sectionSearch = new RushSearch();
                    // whereId searches by the API section id, so a null result means this section
                    // has never been stored.
                    RushSection rushSection = sectionSearch.whereId(sectionInfo.section.id).findSingle(RushSection.class);
                    if (rushSection == null) {
                        RushSection section = new RushSection();
                        // Registering with the API id makes that id the store id, so the next
                        // run's whereId search finds this object.
                        RushCore.getInstance().registerObjectWithId(section, sectionInfo.section.id);

                        section.sectionNumber = sectionInfo.section.sectionNumber;

                        // Three cases: a term already met by this loader comes from savedTerms;
                        // otherwise the store is searched, a missing term is created, and a found
                        // term has its name and dates refreshed before both are cached.
                        if (!savedTerms.containsKey(sectionInfo.term.id)) {
                            RushSearch termSearch = new RushSearch();
                            RushTerm rushTerm = termSearch.whereId(sectionInfo.term.id).findSingle(RushTerm.class);
                            if (rushTerm == null) {
                                RushTerm term = new RushTerm();
                                RushCore.getInstance().registerObjectWithId(term, sectionInfo.term.id);
                                term.name = sectionInfo.term.name;
                                // Session dates go through getFormattedDate, which reads only the
                                // day part and falls back to the current time.
                                term.startDate = getFormattedDate(sectionInfo.term.session.startDate);
                                term.endDate = getFormattedDate(sectionInfo.term.session.endDate);
                                section.term = term;
                                savedTerms.put(term.getId(), term);
                            } else {
                                rushTerm.name = sectionInfo.term.name;
                                rushTerm.startDate = getFormattedDate(sectionInfo.term.session.startDate);
                                rushTerm.endDate = getFormattedDate(sectionInfo.term.session.endDate);
                                section.term = rushTerm;
                                savedTerms.put(rushTerm.getId(), rushTerm);
                            }
                        } else {
                            section.term = savedTerms.get(sectionInfo.term.id);
                        }

                        if (!savedCourses.containsKey(sectionInfo.course.id)) {
                            RushSearch courseSearch = new RushSearch();
                            RushCourse rushCourse = courseSearch.whereId(sectionInfo.course.id).findSingle(RushCourse.class);
                            if (rushCourse == null) {
                                RushCourse course = new RushCourse();
                                RushCore.getInstance().registerObjectWithId(course, sectionInfo.course.id);
                                course.identifier = sectionInfo.course.courseIdentifier;
                                course.name = sectionInfo.course.courseName;
                                section.course = course;
                                savedCourses.put(course.getId(), course);
                            } else {
                                rushCourse.identifier = sectionInfo.course.courseIdentifier;
                                rushCourse.name = sectionInfo.course.courseName;
                                section.course = rushCourse;
                                savedCourses.put(rushCourse.getId(), rushCourse);
                            }
                        } else {
                            section.course = savedCourses.get(sectionInfo.course.id);
                        }

                        // Only the section gets a save call here; the new or refreshed term and
                        // course are just attached to it.
                        section.save();

                    } else {

                        // Set only when a field differs, so a section that matches the response
                        // causes no write.
                        boolean saveSection = false;

                        // Compared with equals on the stored value, so a stored section with a
                        // null section number throws here and the run stops in the generic catch.
                        if (!rushSection.sectionNumber.equals(sectionInfo.section.sectionNumber)) {
                            rushSection.sectionNumber = sectionInfo.section.sectionNumber;
                            saveSection = true;
                        }

                        // The term is re-resolved only when its id changed; a section keeping the
                        // same term id does not get that term's name or dates refreshed.
                        if (!rushSection.term.getId().equals(sectionInfo.term.id)) {
                            if (!savedTerms.containsKey(sectionInfo.term.id)) {
                                RushSearch termSearch = new RushSearch();
                                RushTerm term = termSearch.whereId(sectionInfo.term.id).findSingle(RushTerm.class);
                                if (term == null) {
                                    RushTerm rushTerm = new RushTerm();
                                    RushCore.getInstance().registerObjectWithId(rushTerm, sectionInfo.term.id);
                                    rushTerm.name = sectionInfo.term.name;
                                    rushTerm.startDate = getFormattedDate(sectionInfo.term.session.startDate);
                                    rushTerm.endDate = getFormattedDate(sectionInfo.term.session.endDate);
                                    rushSection.term = rushTerm;
                                    savedTerms.put(rushTerm.getId(), rushTerm);
                                } else {
                                    term.name = sectionInfo.term.name;
                                    term.startDate = getFormattedDate(sectionInfo.term.session.startDate);
                                    term.endDate = getFormattedDate(sectionInfo.term.session.endDate);
                                    rushSection.term = term;
                                    savedTerms.put(term.getId(), term);
                                }
                            } else {
                                rushSection.term = savedTerms.get(sectionInfo.term.id);
                            }

                            saveSection = true;
                        }

                        // Same rule as the term: the course is re-resolved only when its id
                        // differs from the stored one.
                        if (!rushSection.course.getId().equals(sectionInfo.course.id)) {
                            if (!savedCourses.containsKey(sectionInfo.course.id)) {
                                RushSearch courseSearch = new RushSearch();
                                RushCourse course = courseSearch.whereId(sectionInfo.course.id).findSingle(RushCourse.class);
                                if (course == null) {
                                    RushCourse rushCourse = new RushCourse();
                                    RushCore.getInstance().registerObjectWithId(rushCourse, sectionInfo.course.id);
                                    rushCourse.identifier = sectionInfo.course.courseIdentifier;
                                    rushCourse.name = sectionInfo.course.courseName;
                                    rushSection.course = rushCourse;
                                    savedCourses.put(rushCourse.getId(), rushCourse);
                                } else {
                                    course.identifier = sectionInfo.course.courseIdentifier;
                                    course.name = sectionInfo.course.courseName;
                                    rushSection.course = course;
                                    savedCourses.put(course.getId(), course);
                                }
                            } else {
                                rushSection.course = savedCourses.get(sectionInfo.course.id);
                            }

                            saveSection = true;
                        }

                        if (saveSection) {
                            rushSection.save();
                        }
                    }
                }
            }
        } catch (Echo360Exception e) {
            // Server errors log the HTTP response code and server message; every other error type
            // logs the type and message.
            if (!e.getErrorType().equals("SERVER_ERROR")) {
                ApplicationContext.ApiLogger.logString("[" + e.getErrorType()+"] Error Message: " + e.getMessage());
            } else {
                ApplicationContext.ApiLogger.logString("Echo360 Error GetUserSections - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
            }
        } catch (Exception ex) {
            ApplicationContext.ApiLogger.logString("Error Getting GetUserSections: " + ex.getMessage());
        }

        // Reached after success and after any caught failure, with obj set to true, so the handler
        // learns the load has finished either way.
        Message message = _mHandler.obtainMessage();
        message.obj = true;

        _mHandler.sendMessage(message);
    }

    /**
     * Uses the device's default zone and reads a year-month-day prefix; DateFormat.parse(String)
     * may leave trailing text unread, so a full timestamp still yields its day. Unparseable text
     * returns the current time.
     */
    private Date getFormattedDate(String dateString) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return simpleDate.parse(dateString);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Only the lessons of the first wrapper are read. The ids captured before any change are the
     * only candidates for deletion, so lessons added in this call are never removed by it.
     */
    public void parseAndLoadLessons(ListRequest<LessonsWrapper> apiResponse, RushSection section) {
        if (apiResponse == null || apiResponse.data == null) {
            return;
        }

        // Collects the ids of lessons kept from the response; only its keys are checked when
        // deciding deletions.
        Map<String, String> apiLessons = new HashMap<>();
        List<String> originalLessonIds = new ArrayList<>();
        for (int i = 0; i < section.lessons.size(); i++) {
            originalLessonIds.add(section.lessons.get(i).getId());
        }

        boolean saveSection = false;

        for (LessonInfo lessonInfo : apiResponse.data.get(0).lessons) {

            //Make sure that the lesson has a video or slide deck
            if (!lessonHasMedia(lessonInfo) && !lessonHasSlideDeck(lessonInfo)) {
                // A skipped lesson is not put in apiLessons, so if it was stored before,
                // checkLessonsForDelete removes it from the section.
                continue;
            }

            apiLessons.put(lessonInfo.lesson.id, lessonInfo.lesson.name);

            RushSearch lessonSearch = new RushSearch();

            // A lesson found in the store but not in this section's list still takes the update
            // path, where createOrUpdateLesson creates and attaches an object with that id.
            RushLesson rushLesson = lessonSearch.whereId(lessonInfo.lesson.id).findSingle(RushLesson.class);

            if (rushLesson == null) {
                //new lesson
                ApplicationContext.ApiLogger.logString("Creating lesson [" + lessonInfo.lesson.id + "] as it does not exist...");
                // Not wrapped in a try, so an exception while creating a lesson leaves this method
                // before the section is saved.
                createOrUpdateLesson(section, lessonInfo, null);
                saveSection = true;
            } else {

                // A failed update is logged and the loop goes on to the next lesson; that lesson
                // then does not set saveSection.
                try {
                    ApplicationContext.ApiLogger.logString("Update lesson [" + rushLesson.getId() + "]...");
                    createOrUpdateLesson(section, lessonInfo, rushLesson.getId());
                    saveSection = true;
                } catch (Exception ex) {
                    ApplicationContext.ApiLogger.logString("Error Updating Lesson: " + ex.getMessage());
                }
            }
        }

        // Runs even when no lesson changed, so a pure removal still triggers the section save.
        boolean lessonsDeleted = checkLessonsForDelete(apiLessons, originalLessonIds, section);

        if (saveSection || lessonsDeleted) {
            ApplicationContext.ApiLogger.logString("Saving Section [" + section.getId() + "]");
            section.save();
        }
    }

    /**
     * For each original id missing from the response, removes the first lesson with that id from
     * the section's list and returns whether anything was removed. For example, originals [a, b]
     * with response keys {a} remove b and return true. The break right after remove stops the
     * for-each before its iterator advances over the changed list.
     */
    private boolean checkLessonsForDelete(Map<String, String> apiResponse, List<String> originalLessonIds, RushSection section) {
        boolean lessonsWereRemovedFromOriginalList = false;
        for (int i = 0; i < originalLessonIds.size(); i++) {
            String lessonId = originalLessonIds.get(i);
            if (!apiResponse.containsKey(lessonId)) {
                // this lesson has been deleted. Remove it from the database
                for (RushLesson lesson : section.lessons) {
                    if (lesson.getId() != null && lesson.getId().equals(lessonId)) {
                        ApplicationContext.ApiLogger.logString("Deleting Lesson [" + lessonId + "] From Database: " + lesson.name);
                        section.lessons.remove(lesson);
                        lessonsWereRemovedFromOriginalList = true;
                        break;
                    }
                }
            }
        }

        return lessonsWereRemovedFromOriginalList;
    }

    /**
     * A null existingLessonId means create; otherwise the lesson is looked up in the section's own
     * list. Nothing is saved here; the caller saves the section.
     */
    private void createOrUpdateLesson(RushSection section, LessonInfo lessonInfo, String existingLessonId) {
        RushLesson rushLesson = null;
        if (existingLessonId != null) {
            for (RushLesson lesson : section.lessons) {
                if (lesson.getId().equals(existingLessonId)) {
                    rushLesson = lesson;
                    break;
                }
            }

            // The lesson exists in the store but is not in this section's list, so a new object
            // with the same id is registered and attached.
            if (rushLesson == null) {
                rushLesson = new RushLesson();
                RushCore.getInstance().registerObjectWithId(rushLesson, lessonInfo.lesson.id);
                section.lessons.add(rushLesson);
            }
        } else {
            rushLesson = new RushLesson();
            RushCore.getInstance().registerObjectWithId(rushLesson, lessonInfo.lesson.id);
            section.lessons.add(rushLesson);
        }

        // Name, display name, cover image and question count are overwritten on every call,
        // whether the lesson is new or not.
        rushLesson.name = lessonInfo.lesson.name;
        rushLesson.displayName = lessonInfo.lesson.displayName;
        rushLesson.coverImage = lessonInfo.coverImage;
        rushLesson.questionCount = lessonInfo.questionCount;

        // One try covers all three parses: if createdAt fails, the later dates keep their previous
        // values and isUnscheduled is not updated. A null timestamp string makes parse throw
        // NullPointerException, which is logged as missing timing.
        try {
            rushLesson.createdAt = formatter.parse(lessonInfo.lesson.createdAt);
            rushLesson.updatedAt = formatter.parse(lessonInfo.lesson.updatedAt);
            rushLesson.startTime = formatter.parse(lessonInfo.startTimeUTC);
            rushLesson.isUnscheduled = lessonInfo.noLessonDate;
        } catch (ParseException pe) {
            ApplicationContext.ApiLogger.logString("Lesson Start Time/Updated At Formatter: Unable to parse: " + pe.getMessage());
        } catch (NullPointerException npe) {
            ApplicationContext.ApiLogger.logString("No timing for lesson");
        }

        if (!lessonHasMedia(lessonInfo)) {
            // A lesson with neither primary nor audio files loses all its media entries.
            rushLesson.mediaFiles.clear();
        } else {
            // lessonHasMedia returned true, so video, video.media, media.media and current are all
            // non-null here.
            rushLesson.isVideoPublished = lessonInfo.video.published.isAvailable;
            rushLesson.mediaId = lessonInfo.video.media.id;

            if (lessonInfo.video.media.media.current.captions != null) {
                rushLesson.captionUri = lessonInfo.video.media.media.current.captions.captionsUri;
            }

            //primary, absent from a lesson that has only audio
            for (final MediaFile file : lessonInfo.video.media.media.current.primaryFiles != null ? lessonInfo.video.media.media.current.primaryFiles : new MediaFile[0]) {
                // Media ids are a kind letter, the lesson id and the file size joined, e.g. lesson
                // "abc" with size 720 gives "Pabc720". A re-sync therefore finds and updates the
                // same entry through this linear search instead of adding a copy.
                RushMedia media = null;
                for (RushMedia rushMedia : rushLesson.mediaFiles) {
                    if (rushMedia.getId().equals("P" + lessonInfo.lesson.id + file.size)) {
                        media = rushMedia;
                        break;
                    }
                }


                if (media == null) {
                    media = new RushMedia();
                    RushCore.getInstance().registerObjectWithId(media, "P" + lessonInfo.lesson.id + file.size);
                    rushLesson.mediaFiles.add(media);
                }

                media.isPrimary = true;
                // Takes the text after the last '/', e.g. ".../hd_720.mp4" gives "hd_720.mp4" and
                // marks high quality. A name starting with neither "hd" nor "sd" leaves the flag
                // as it was, and a URL with no '/' is used whole.
                String filename = file.s3Url.substring(file.s3Url.lastIndexOf('/') + 1, file.s3Url.length());
                if (filename.toLowerCase().startsWith("hd")) {
                    media.isHighQuality = true;
                } else if (filename.toLowerCase().startsWith("sd")) {
                    media.isHighQuality = false;
                }
                media.posterUrl = lessonInfo.video.media.media.current.primaryPosterImageUri;
                media.s3url = file.s3Url;
                media.height = file.height;
                media.width = file.width;
            }

            //secondary
            if (lessonInfo.video.media.media.current.secondaryFiles != null) {
                // Same matching as the primary files, with the "S" prefix and the secondary poster
                // image.
                for (final MediaFile file : lessonInfo.video.media.media.current.secondaryFiles) {
                    RushMedia media = null;
                    for (RushMedia rushMedia : rushLesson.mediaFiles) {
                        if (rushMedia.getId().equals("S" + lessonInfo.lesson.id + file.size)) {
                            media = rushMedia;
                            break;
                        }
                    }


                    if (media == null) {
                        media = new RushMedia();
                        RushCore.getInstance().registerObjectWithId(media, "S" + lessonInfo.lesson.id + file.size);
                        rushLesson.mediaFiles.add(media);
                    }

                    media.isPrimary = false;
                    String filename = file.s3Url.substring(file.s3Url.lastIndexOf('/') + 1, file.s3Url.length());
                    if (filename.toLowerCase().startsWith("hd")) {
                        media.isHighQuality = true;
                    } else if (filename.toLowerCase().startsWith("sd")) {
                        media.isHighQuality = false;
                    }
                    media.posterUrl = lessonInfo.video.media.media.current.secondaryPosterImageUri;
                    media.s3url = file.s3Url;
                    media.height = file.height;
                    media.width = file.width;
                }
            }

            //audio
            if (lessonInfo.video.media.media.current.audioFiles != null) {
                // Audio entries use the "A" prefix and set only the URL and flags; poster,
                // quality, height and width are not touched.
                for (final MediaFile file : lessonInfo.video.media.media.current.audioFiles) {
                    RushMedia media = null;
                    for (RushMedia rushMedia : rushLesson.mediaFiles) {
                        if (rushMedia.getId().equals("A" + lessonInfo.lesson.id + file.size)) {
                            media = rushMedia;
                            break;
                        }
                    }


                    if (media == null) {
                        media = new RushMedia();
                        RushCore.getInstance().registerObjectWithId(media, "A" + lessonInfo.lesson.id + file.size);
                        rushLesson.mediaFiles.add(media);
                    }

                    media.isPrimary = false;
                    media.isAudio = true;
                    media.s3url = file.s3Url;
                }
            }
        }

        if (!lessonHasSlideDeck(lessonInfo)) {
            // The reference is cleared only on the lesson; the deck object is not deleted here.
            rushLesson.slideDeck = null;
        } else {
            rushLesson.isSlideDeckPublished = lessonInfo.slideDeck.published.isAvailable;
            // An existing deck reference is kept as is. Only a lesson without one gets the stored
            // deck for this media id, or a newly registered empty deck whose slides
            // parseAndLoadSlideDeck fills later.
            if (rushLesson.slideDeck == null) {
                RushSearch slideDeckSearch = new RushSearch();
                RushSlideDeck slideDeck = slideDeckSearch.whereId(lessonInfo.slideDeck.media.mediaId).findSingle(RushSlideDeck.class);
                if (slideDeck == null) {
                    slideDeck = new RushSlideDeck();
                    RushCore.getInstance().registerObjectWithId(slideDeck, lessonInfo.slideDeck.media.mediaId);
                }
                rushLesson.slideDeck = slideDeck;

            }
        }
    }

    /**
     * Returns true when the primary file array is non-empty; otherwise returns whether the audio
     * array is non-empty. Each step of the chain is null-checked, so a lesson with no video
     * returns false. For example, 0 primary files and 1 audio file gives true.
     */
    private boolean lessonHasMedia(LessonInfo lessonInfo) {
        boolean hasPrimaryFiles = lessonInfo.video != null && lessonInfo.video.media != null && lessonInfo.video.media.media != null
                && lessonInfo.video.media.media.current != null && lessonInfo.video.media.media.current.primaryFiles != null
                && lessonInfo.video.media.media.current.primaryFiles.length > 0;

        return !hasPrimaryFiles
                ? lessonInfo.video != null && lessonInfo.video.media != null && lessonInfo.video.media.media != null
                && lessonInfo.video.media.media.current != null && lessonInfo.video.media.media.current.audioFiles != null
                && lessonInfo.video.media.media.current.audioFiles.length > 0
                : hasPrimaryFiles;
    }

    private boolean lessonHasSlideDeck(LessonInfo lessonInfo) {
        // True when a deck with a non-null media id is present; the deck's published flag is not
        // checked.
        return lessonInfo.slideDeck != null && lessonInfo.slideDeck.media != null && lessonInfo.slideDeck.media.mediaId != null;
    }

    /**
     * Rebuilds the deck stored under mediaId, with slides in response order. Returns null, leaving
     * any stored deck untouched, when the response or data is null or empty or there are no slides. Only
     * the first wrapper is read.
     */
    public static RushSlideDeck parseAndLoadSlideDeck(ListRequest<SlideDeckSlideWrapper> apiResponse, String mediaId) {
        if (apiResponse == null || apiResponse.data == null || apiResponse.data.isEmpty()) {
            return null;
        }

        // Set here as well because this static method can run without any loader having been
        // constructed.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        SlideDeckSlideWrapper slideDeckSlideWrapper = apiResponse.data.get(0);

        //if there isn't any slides, don't do anything.
        if (slideDeckSlideWrapper.slides.length <= 0) {
            return null;
        }


        RushSlideDeck slideDeck;
        RushSearch search = new RushSearch();
        // A stored deck is deleted and a fresh one is registered under the same id, so the deck's
        // slide list comes only from this response. The slides themselves are searched separately
        // and reused.
        RushSlideDeck deckToDelete = search.whereId(mediaId).findSingle(RushSlideDeck.class);
        if (deckToDelete == null) {
            slideDeck = new RushSlideDeck();
            RushCore.getInstance().registerObjectWithId(slideDeck, mediaId);
        } else {
            RushCore.getInstance().delete(deckToDelete);
            slideDeck = new RushSlideDeck();
            RushCore.getInstance().registerObjectWithId(slideDeck, mediaId);
        }

        // Gives slides 0, 1, 2 and so on in response order, for both new and updated slides.
        int slideOrderPosition = 0;
        for (SlideDeckSlide slideDeckSlide : slideDeckSlideWrapper.slides) {
            RushSearch searchForSlide = new RushSearch();
            RushSlide slideToUpdate = searchForSlide.whereId(slideDeckSlide.slide.id).findSingle(RushSlide.class);

            // Stays at the current time if the slide's updatedAt text cannot be parsed.
            Date updated = new Date();

            try {
                updated = formatter.parse(slideDeckSlide.slide.updatedAt);
            } catch (ParseException e) {
                ApplicationContext.ApiLogger.logString("Slide Updated At Formatter: Unable to parse: " + e.getMessage());
            }

            if (slideToUpdate == null) {
                //Need to create the slide
                ApplicationContext.ApiLogger.logString("Creating slide [" + slideDeckSlide.slide.id + "]");

                RushSlide rushSlide = new RushSlide();
                RushCore.getInstance().registerObjectWithId(rushSlide, slideDeckSlide.slide.id);
                rushSlide.activityId = slideDeckSlide.slide.activityId;
                rushSlide.embedlyUrl = slideDeckSlide.slide.embedlyUrl;
                rushSlide.media = slideDeckSlide.slide.media;
                rushSlide.thumbnailUrl = slideDeckSlide.slide.thumbnailUrl;
                rushSlide.title = slideDeckSlide.slide.title;
                rushSlide.updatedAt = updated;
                rushSlide.slideOrder = slideOrderPosition;
                slideOrderPosition++;

                if (slideDeckSlide.image != null) {
                    if (slideDeckSlide.image.sizes != null) {
                        // For a new slide, each size becomes a newly registered image under the
                        // size id, with no store search first.
                        for (AlpSize alpSize : slideDeckSlide.image.sizes) {
                            RushImage image = new RushImage();
                            RushCore.getInstance().registerObjectWithId(image, alpSize.id);
                            image.width = alpSize.width;
                            image.height = alpSize.height;
                            image.url = alpSize.url;
                            image.size = alpSize.size;
                            rushSlide.availableImages.add(image);
                        }
                    }
                }

                slideDeck.slides.add(rushSlide);
            } else {
                //Need to update the slide
                ApplicationContext.ApiLogger.logString("Updating slide [" + slideDeckSlide.slide.id + "]");
                slideToUpdate.activityId = slideDeckSlide.slide.activityId;
                slideToUpdate.embedlyUrl = slideDeckSlide.slide.embedlyUrl;
                slideToUpdate.media = slideDeckSlide.slide.media;
                slideToUpdate.thumbnailUrl = slideDeckSlide.slide.thumbnailUrl;
                slideToUpdate.title = slideDeckSlide.slide.title;
                slideToUpdate.updatedAt = updated;
                slideToUpdate.slideOrder = slideOrderPosition;
                slideOrderPosition++;

                if (slideDeckSlide.image != null) {
                    if (slideDeckSlide.image.sizes != null) {
                        // The list is rebuilt from the response, so a refresh adds no duplicates.
                        slideToUpdate.availableImages.clear();
                        for (AlpSize alpSize : slideDeckSlide.image.sizes) {
                            ApplicationContext.ApiLogger.logString("Processing Slide Image Update [" + alpSize.id + "]");
                            RushSearch imageSearch = new RushSearch();
                            // An image already stored under this size id is reused and
                            // overwritten; otherwise a new one is registered.
                            RushImage rushImage = imageSearch.whereId(alpSize.id).findSingle(RushImage.class);
                            if (rushImage == null) {
                                rushImage = new RushImage();
                                RushCore.getInstance().registerObjectWithId(rushImage, alpSize.id);
                            }

                            rushImage.width = alpSize.width;
                            rushImage.height = alpSize.height;
                            rushImage.url = alpSize.url;
                            rushImage.size = alpSize.size;
                            slideToUpdate.availableImages.add(rushImage);
                        }
                    }
                }

                slideDeck.slides.add(slideToUpdate);
            }
        }

        // The only save in this method; it runs once after all slides are attached.
        slideDeck.save();
        return slideDeck;
    }
}
