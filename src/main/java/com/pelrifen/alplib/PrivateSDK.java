/*
 * Wraps a JSON REST API for sections, lessons, slides, confusion flags, notes, bookmarks,
 * questions, responses, media views and uploads, with one public method per endpoint. Each method
 * fills the colon placeholders of a path template with String.replace, sometimes appends
 * "?src=android", and may serialize a Gson body. It then calls ApiRequest with "Bearer " plus the
 * token read from SharedPreferences. ApiRequest sends the request over HttpURLConnection, retries
 * timeouts and 401 replies through RetryOnTimeoutStrategy, and stores any new "token" header so
 * the next getToken returns it. Callers parse the returned text, most into ListRequest wrappers,
 * often taking data.get(0) or checking status. Requests block and sleep between retries, so
 * Android requires these calls to run off the main thread.
 */
package com.pelrifen.alplib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelrifen.alplib.models.AmazonCredentials;
import com.pelrifen.alplib.models.Bookmark;
import com.pelrifen.alplib.models.CloudFrontUrl;
import com.pelrifen.alplib.models.FilepickerFile;
import com.pelrifen.alplib.models.InstitutionUser;
import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.RawMediaUpload;
import com.pelrifen.alplib.models.ResponseResult;
import com.pelrifen.alplib.models.S3Url;
import com.pelrifen.alplib.models.SectionInfo;
import com.pelrifen.alplib.models.SectionToggles;
import com.pelrifen.alplib.models.postdata.CreateNote;
import com.pelrifen.alplib.models.postdata.CreateQuestion;
import com.pelrifen.alplib.models.postdata.CreateResponse;
import com.pelrifen.alplib.models.postdata.EmptyPostData;
import com.pelrifen.alplib.models.postdata.MediaView;
import com.pelrifen.alplib.models.postdata.UpdateNote;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.alplib.models.wrappers.LessonsWrapper;
import com.pelrifen.alplib.models.wrappers.QuestionResultWrapper;
import com.pelrifen.alplib.models.wrappers.SlideDeckSlideWrapper;
import com.pelrifen.alplib.models.wrappers.SlideDeckVisibilityWrapper;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.alplib.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances share no mutable state across calls except the token kept in the preferences file.
 * Each request opens, uses and disconnects its own connection.
 */
public class PrivateSDK {

    /**
     * Starts with "?", so it is appended only to paths that have no other query string.
     * searchQuestionsForSection builds its own "?" and never adds this. Create and update calls
     * for notes, questions and bookmarks append it, but updateResponse does not.
     */
    private static final String srcParam = "?src=android";

    /**
     * ApiRequest joins this to each resource path by plain concatenation. Every template below
     * begins with "/", so the base is used exactly as given with no separator added.
     */
    private final String _alpBaseUrl;
    //SHARED PREFERENCES
    private final Application _appContext;
    /**
     * Names the SharedPreferences file in which getToken and setToken keep the access token under
     * the key "alpAccessToken", both opening it with MODE_PRIVATE.
     */
    private final String _prefName;
    //DATA MEMBERS
    private String _institutionId;
    /**
     * Used only by getInstitutionUserData, to fill ":institutionUserId".
     */
    private String _userId;
    private List _listeners = new ArrayList();
    /**
     * Never null after construction, because the constructor falls back to a default Logger.
     * ApiRequest and RetryOnTimeoutStrategy call it without checks.
     */
    private final Logger _logger;

    /**
     * Each ":name" segment in these templates is swapped for a caller value with String.replace,
     * which replaces every literal occurrence and inserts the value as is. Only the search query
     * text in searchQuestionsForSection goes through Uri.encode.
     */
    private static final String sectionInfoUri = "/api/v1/:institutionId/section/:roleString";
    private static final String sectionToggleUri = "/api/v1/toggles/section/:sectionId";
    private static final String questionSearchUri = "/api/v1/questions/:sectionId/search";
    private static final String lessonsForSectionUri = "/api/v1/section/:sectionId/lesson/withMedia";
    private static final String createQuestionUri = "/api/v1/questions";
    private static final String responsesUri = "/api/v1/questions/:questionId/responses";
    private static final String likeQuestionUri = "/api/v1/questions/:questionId/like";
    private static final String dislikeQuestionUri = "/api/v1/questions/:questionId/dislike";
    private static final String likeResponseUri = "/api/v1/question_responses/:responseId/like";
    private static final String dislikeResponseUri = "/api/v1/question_responses/:responseId/dislike";
    private static final String modifyQuestionUri = "/api/v1/questions/:questionId";
    private static final String modifyResponseUri = "/api/v1/question_responses/:responseId";
    private static final String instructorLessonSlideShowURI = "/api/v1/lesson/:lessonId/slide/:slideId/show";
    private static final String instructorLessonSlideHideURI = "/api/v1/lesson/:lessonId/slide/:slideId/hide";
    private static final String slideDeckVisibilityURI = "/api/v1/slide_deck/:slideDeckId/slides/:lessonId/visibility";
    private static final String slideConfusionCount = "/api/v1/classroom/:lessonId/slide/:slideId/confusion/count";
    private static final String slideConfusionForUser = "/api/v1/classroom/:lessonId/slide/:slideId/confusion";
    /**
     * ":time" becomes the decimal form of an int. For example, lesson "L1" and time 42 give
     * "/api/v1/classroom/L1/scene/42/confusion". The same path takes GET, POST and DELETE,
     * depending on the caller.
     */
    private static final String videoSceneConfusionForUser = "/api/v1/classroom/:lessonId/scene/:time/confusion";
    private static final String videoScenesConfusionCount = "/api/v1/classroom/:lessonId/confusion/count";
    private static final String videoScenesConfusionForUser = "/api/v1/classroom/:lessonId/confusion";
    /**
     * Needs both identifiers from the constructor and no method arguments.
     */
    private static final String institutionUserUri = "/api/v1/:institutionId/user/:institutionUserId";
    private static final String lessonNotebook = "/api/v1/lessons/:lessonId/notebook";
    private static final String createLessonNote = "/api/v1/lessons/:lessonId/note";
    private static final String updateLessonNote = "/api/v1/note/:noteId";
    private static final String deleteLessonBookmark = "/api/v1/bookmarks/:bookmarkId";
    private static final String lessonBookmarks = "/api/v1/lessons/:lessonId/bookmarks";
    private static final String createLessonVideoBookmark = "/api/v1/lessons/:lessonId/video/:time/bookmark";
    private static final String createLessonSlideBookmark = "/api/v1/lessons/:lessonId/slides/:slideId/bookmark";
    private static final String cloudFrontConvertUri = "/api/v1/media/cloudfront_urls";
    private static final String amazonCredentialUri = "/api/v1/upload_config";
    private static final String publishMediaFileUri = "/api/v1/:institutionId/media/process_upload";
    private static final String slideDeckSlideUri = "/api/v1/slide_deck/:slideDeckId/slides";
    /**
     * Is filled from setMediaView's arguments rather than from the stored fields.
     */
    private static final String mediaTrackingURI = "/api/v1/:institutionId/lesson/:lessonId/view";


    //CONSTRUCTORS
    public PrivateSDK(Application appContext, String prefName, String alpBaseUrl,
                      String institutionId, String usrId, Logger l) {

        // Application context is kept instead of an Activity, so the preferences can be opened for
        // as long as this object lives.
        _appContext = appContext;
        _prefName = prefName;
        _alpBaseUrl = alpBaseUrl;
        _institutionId = institutionId;
        _userId = usrId;
        // A null logger is replaced here so that logging never needs a null check later.
        if (l == null) {
            _logger = new Logger();
        } else {
            _logger = l;
        }
    }

    //INTERNALIZED METHODS FOR HANDLING API AUTHORIZATION TOKEN
    private String getToken(){
        // A missing token comes back as "", so callers still send the header "Bearer " with nothing
        // after it.
        SharedPreferences settings = _appContext.getSharedPreferences(_prefName, Context.MODE_PRIVATE);
        return settings.getString("alpAccessToken","");
    }
    /**
     * Only ApiRequest calls this, when a response header carries a token different from the stored
     * one. apply() updates the in-memory preferences at once and writes to disk later, so the next
     * getToken already sees the new value.
     */
    private void setToken(String token) {
        SharedPreferences.Editor editor = _appContext.getSharedPreferences(_prefName, Context.MODE_PRIVATE).edit();
        editor.putString("alpAccessToken", token);
        editor.apply();
    }


    public InstitutionUser getInstitutionUserData() throws Echo360Exception {

        // Both placeholders come from fields set at construction, so this call needs no arguments.
        String requestResource = institutionUserUri;
        requestResource = requestResource.replace(":institutionId", _institutionId);
        requestResource = requestResource.replace(":institutionUserId", _userId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);
        Gson gson = new Gson();
        // The reply is a ListRequest wrapper even for a single user. The generic TypeToken lets
        // Gson fill data with InstitutionUser objects instead of maps.
        ListRequest<InstitutionUser> user = gson.fromJson(response,new TypeToken<ListRequest<InstitutionUser>>() {}.getType());

        // Returns only the first element. An empty data list raises IndexOutOfBoundsException
        // here.
        return user.data.get(0);
    }


    public ListRequest<SectionInfo> getUserSections(UserRole role) throws Echo360Exception {

        String requestResource = sectionInfoUri;
        requestResource = requestResource.replace(":institutionId", _institutionId);
        // Enum toString gives the constant name, so role Student yields a path ending in
        // "/section/Student", with the same capitalisation as the constant.
        requestResource = requestResource.replace(":roleString", role.toString());

        // Like every GET here, it sends no body and passes withJson false, so the response text is
        // not logged.
        String response = ApiRequest("GET", "application/x-www-form-urlencoded",	"Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<SectionInfo> sections = gson.fromJson(response, new TypeToken<ListRequest<SectionInfo>>() {}.getType());

            return sections;
        }

        return null;
    }



    //GET LIST OF TOGGLES FOR A SPECIFIC SECTION
    public SectionToggles getSectionToggles(String sectionId) throws Echo360Exception {

        // Toggles are parsed straight into SectionToggles, not into a ListRequest wrapper like
        // most other replies.
        String requestResource = sectionToggleUri;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":sectionId", sectionId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            // Gson maps the JSON fields onto SectionToggles by field name. An empty body gives
            // null.
            SectionToggles toggles = gson.fromJson(response, SectionToggles.class);

            return toggles;
        }

        return null;
    }

    //GET ALL LESSONS AND MEDIA ASSETS FOR A RESPECTIVE SECTION
    public ListRequest<LessonsWrapper> getLessonsForSection(String sectionId) throws Echo360Exception {

        // Media is returned with the lessons in this one call, through the "withMedia" path.
        String requestResource = lessonsForSectionUri;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":sectionId", sectionId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<LessonsWrapper> lessons = gson.fromJson(response, new TypeToken<ListRequest<LessonsWrapper>>() {}.getType());

            return lessons;
        }

        return null;
    }

    //GET SLIDES BELONGING TO SLIDE DECK
    public ListRequest<SlideDeckSlideWrapper> getSlideDeck(String slideDeckId) throws Echo360Exception {

        String requestResource = slideDeckSlideUri;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":slideDeckId", slideDeckId);

        // The deck id is the only input. Visibility per lesson is fetched separately with
        // getSlideDeckVisibility.
        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<SlideDeckSlideWrapper> slideDeck = gson.fromJson(response, new TypeToken<ListRequest<SlideDeckSlideWrapper>>() {}.getType());

            return slideDeck;
        }

        return null;
    }


    //GET SLIDE VISIBILITY IN A SLIDE DECK
    public ListRequest<SlideDeckVisibilityWrapper> getSlideDeckVisibility(String slideDeckId, String lessonId) throws Echo360Exception {

        String requestResource = slideDeckVisibilityURI;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":slideDeckId", slideDeckId);
        // Both placeholders must be filled. A placeholder with no matching replace would stay in
        // the path literally.
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<SlideDeckVisibilityWrapper> visibility = gson.fromJson(response, new TypeToken<ListRequest<SlideDeckVisibilityWrapper>>() {}.getType());

            return visibility;
        }

        return null;
    }


    //SET SLIDE VISIBILITY IN A SLIDE DECK
    public boolean setSlideVisibility(String slideId, String lessonId, boolean visible) throws Echo360Exception {

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        String requestResource = visible ? instructorLessonSlideShowURI : instructorLessonSlideHideURI;
        // Showing and hiding use two different paths, chosen by the flag above, and both are sent
        // as GET with no body.
        requestResource = requestResource.replace(":slideId", slideId);
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null,false);

        if (response != null) {
            Gson gson = new Gson();

            // Only the wrapper's status is read. The data list is parsed as strings and ignored.
            ListRequest<String> result = gson.fromJson(response, new TypeToken<ListRequest<String>>() {}.getType());
            // Case-insensitive, so "OK" and "ok" both count as success. Any other status returns
            // false.
            if (result.status.equalsIgnoreCase("ok")) return true;
        }

        return false;
    }


    //GET SLIDE CONFUSION COUNT
    public ListRequest<Integer> getSlideConfusionCount(String slideId, String lessonId) throws Echo360Exception {

        String requestResource = slideConfusionCount;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        // The lesson is replaced before the slide, but the order does not matter because the two
        // placeholder names differ.
        requestResource = requestResource.replace(":slideId", slideId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            // The count comes back inside the ListRequest data list rather than as a bare number.
            ListRequest<Integer> confusion = gson.fromJson(response, new TypeToken<ListRequest<Integer>>() {}.getType());

            return confusion;
        }

        return null;
    }


    //GET USER STATE AT SLIDE FOR CONFUSION
    public boolean getUserSlideConfusionState(String slideId, String lessonId) throws Echo360Exception {

        // The same path also serves setUserSlideConfusionState with POST and DELETE.
        String requestResource = slideConfusionForUser;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        requestResource = requestResource.replace(":slideId", slideId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            // Gson returns null for an empty body, which is why state is checked before use.
            ListRequest<Boolean> state = gson.fromJson(response, new TypeToken<ListRequest<Boolean>>() {}.getType());

            // When the body was empty, the method falls through and reports false, meaning not
            // confused.
            if (state != null) {
                // Reads the first data element and unboxes it.
                return state.data.get(0).booleanValue();
            }
        }

        return false;
    }

    //SET USER SLIDE CONFUSION STATE
    public boolean setUserSlideConfusionState(String slideId, String lessonId, boolean state) throws Echo360Exception {

        // Uses the same path as the getter. The HTTP verb below selects setting or clearing the
        // flag.
        String requestResource = slideConfusionForUser;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        requestResource = requestResource.replace(":slideId", slideId);

        String response;
        // Setting the flag POSTs a serialized EmptyPostData as JSON. Clearing it sends DELETE with
        // no body.
        if (state) {
            Gson gson = new Gson();
            String data = gson.toJson(new EmptyPostData());
            response = ApiRequest("POST", "application/json", "Bearer " +getToken(), requestResource, data, false);
        } else {
            response = ApiRequest("DELETE", "application/x-www-form-urlencoded", "Bearer " +	getToken(), requestResource, null, false);
        }

        // True whenever ApiRequest returns. Server error codes reach the caller as
        // Echo360Exception from ApiRequest, not as false.
        if (response != null) { return true;}

        return false;
    }

    //GET CONFUSION COUNT FOR ALL VIDEO SCENES
    public ListRequest<Map<String, Long>> getVideoScenesConfusionCount(String lessonId) throws Echo360Exception {

        // Covers every scene of the lesson at once, in contrast to the single-scene path used with
        // a time value.
        String requestResource = videoScenesConfusionCount;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            // Each data element is parsed as a map from string keys to Long counts, so numeric
            // keys arrive as strings.
            ListRequest<Map<String,Long>> scenes = gson.fromJson(response, new TypeToken<ListRequest<Map<String,Long>>>() {}.getType());

            return scenes;
        }

        return null;
    }

    //GET CONFUSION STATE FOR ALL VIDEO SCENES FOR USER
    public ListRequest<Map<String, Long>> getVideoScenesConfusionForUser(String lessonId) throws Echo360Exception {

        String requestResource = videoScenesConfusionForUser;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            // Parsed with the same map shape as the counts call, but the values describe this
            // user's own state.
            ListRequest<Map<String,Long>> scenes = gson.fromJson(response, new TypeToken<ListRequest<Map<String,Long>>>() {}.getType());

            return scenes;
        }

        return null;
    }

    //GET CONFUSION STATE FOR VIDEO SCENE FOR USER
    public Boolean getVideoSceneConfusionForUser(String lessonId, int time) throws Echo360Exception {

        String requestResource = videoSceneConfusionForUser;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        // The int time goes into the path. Negative values would produce a path segment with a
        // leading "-".
        requestResource = requestResource.replace(":time", Integer.toString(time));

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<Boolean> scene = gson.fromJson(response, new TypeToken<ListRequest<Boolean>>() {}.getType());

            // Returns the first element as a boxed Boolean, so callers must allow for null where
            // the server sends a JSON null.
            return scene.data.get(0);
        }

        return null;
    }

    //SET CONFUSION STATE FOR VIDEO SCENE FOR USER
    public boolean setUserVideoConfusionState(String lessonId, int time, boolean state) throws Echo360Exception {

        String requestResource = videoSceneConfusionForUser;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        // The same time formatting as the getter, so setting and reading the same time hit the
        // same path.
        requestResource = requestResource.replace(":time", Integer.toString(time));

        String response;
        if (state) {
            Gson gson = new Gson();
            String data = gson.toJson(new EmptyPostData());
            // A POST with an empty JSON object body marks the scene. The DELETE below clears it.
            response = ApiRequest("POST", "application/json", "Bearer " +getToken(), requestResource, data, false);
        } else {
            response = ApiRequest("DELETE", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);
        }

        // As with slides, success means only that no exception was thrown.
        if (response != null) { return true;}

        return false;
    }

    //get the notes for a lesson
    public ListRequest<Bookmark> getLessonNotebook(String lessonId) throws Echo360Exception {

        // Notebook entries are parsed into the same Bookmark model as getLessonBookmarks uses.
        String requestResource = lessonNotebook;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<Bookmark> notes = gson.fromJson(response, new TypeToken<ListRequest<Bookmark>>() {}.getType());

            return notes;
        }

        return null;
    }

    //CREATE A NEW LESSON NOTE
    public String createLessonNote(String lessonId, CreateNote note) throws Echo360Exception {

        String requestResource = createLessonNote;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        // Added after the placeholder is filled so that it ends up as the trailing query string.
        requestResource = requestResource + srcParam;

        Gson gson = new Gson();
        // The caller's CreateNote is sent as the JSON body as is.
        String data = gson.toJson(note);

        // withJson true logs both the note text and the response. The raw response is returned
        // without parsing.
        String response = ApiRequest("POST", "application/json", "Bearer " + getToken(), requestResource, data, true);

        if (response != null) {
            return response;
        }

        return null;
    }

    //UPDATE A NOTE
    public String updateNote(String noteId, String newNote) throws Echo360Exception {

        String requestResource = updateLessonNote;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":noteId", noteId);
        // Marks this update with the "src=android" query, unlike updateResponse.
        requestResource = requestResource + srcParam;

        Gson gson = new Gson();
        // Only the new text is taken. It is wrapped in UpdateNote so the body has the shape the
        // endpoint reads.
        String data = gson.toJson(new UpdateNote(newNote));

        String response = ApiRequest("PUT", "application/json", "Bearer " + getToken(), requestResource, data, true);

        if (response != null) {
            return response;
        }

        return null;
    }

    //GET THE BOOKMARKS FOR A LESSON
    public ListRequest<Bookmark> getLessonBookmarks(String lessonId) throws Echo360Exception {

        // The same model and parsing as the notebook call, but on the bookmarks path.
        String requestResource = lessonBookmarks;
        requestResource = requestResource.replace(":lessonId", lessonId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<Bookmark> notes = gson.fromJson(response, new TypeToken<ListRequest<Bookmark>>() {}.getType());

            return notes;
        }

        return null;
    }

    //CREATE VIDEO BOOKMARK
    public boolean createVideoBookmark(String lessonId, int time) throws Echo360Exception {

        String requestResource = createLessonVideoBookmark;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        // String.valueOf and Integer.toString give the same digits, so bookmark and confusion
        // paths format time the same way.
        requestResource = requestResource.replace(":time", String.valueOf(time));
        requestResource = requestResource + srcParam;

        // data is null, so ApiRequest writes no body and sets no Content-Length. The time and
        // lesson travel only in the path.
        String response = ApiRequest("POST", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);
        if (response == null) {return false;}

        Gson gson = new Gson();
        // The reply's data is ignored. Only status decides the result.
        ListRequest<String> result = gson.fromJson(response, new TypeToken<ListRequest<String>>() {}.getType());

        // Returns false for any status other than "ok" (in any case), even though the HTTP call
        // succeeded.
        if (result.status.equalsIgnoreCase("ok")) return true;
        else return false;
    }

    //CREATE SLIDE BOOKMARK
    public boolean createSlideBookmark(String lessonId, String slideId) throws Echo360Exception {

        String requestResource = createLessonSlideBookmark;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":lessonId", lessonId);
        requestResource = requestResource.replace(":slideId", slideId);
        // srcParam comes last, after both placeholders are filled.
        requestResource = requestResource + srcParam;

        String response = ApiRequest("POST", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);
        if (response == null) {return false;}

        Gson gson = new Gson();
        ListRequest<String> result = gson.fromJson(response, new TypeToken<ListRequest<String>>() {}.getType());

        if (result.status.equalsIgnoreCase("ok")) return true;
        else return false;
    }

    //DELETE BOOKMARK
    public boolean deleteBookmark(String bookmarkId) throws Echo360Exception {

        // Deletes by bookmark id alone, with no lesson needed in the path.
        String requestResource = deleteLessonBookmark;

        //REPLACE TAGS IN URI PATH WITH REAL VALUES FROM PASSED IN PARAMETERS
        requestResource = requestResource.replace(":bookmarkId", bookmarkId);

        String response = ApiRequest("DELETE", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);
        if (response == null) {return false;}

        Gson gson = new Gson();
        ListRequest<String> result = gson.fromJson(response, new TypeToken<ListRequest<String>>() {}.getType());

        // The same status check as the create calls.
        if (result.status.equalsIgnoreCase("ok")) return true;
        else return false;
    }

    //GET QUESTIONWRAPPER->QUESTIONINFO LIST OF QUESTIONS FOR A SECTION
    public QuestionResultWrapper searchQuestionsForSection(String sectionId) throws Echo360Exception {

        // Empty strings and page 0 are sentinels that the full overload reads as "omit this
        // parameter".
        return searchQuestionsForSection(sectionId,"","",0);
    }

    /**
     * Page numbers below 1 are dropped from the query, so 0 and negative pages both fetch the
     * server's default page.
     */
    public QuestionResultWrapper searchQuestionsForSection(String sectionId, int pageNumber) throws Echo360Exception {

        return searchQuestionsForSection(sectionId,"","",pageNumber);
    }

    /**
     * Filters by lesson while keeping the default page and no search text.
     */
    public QuestionResultWrapper searchQuestionsForSection(String sectionId, String lessonId) throws Echo360Exception {

        return searchQuestionsForSection(sectionId,lessonId,"",0);
    }

    /**
     * Lesson filter plus explicit page, without search text.
     */
    public QuestionResultWrapper searchQuestionsForSection(String sectionId, String lessonId,int pageNumber) throws Echo360Exception {

        return searchQuestionsForSection(sectionId,lessonId,"",pageNumber);
    }

    /**
     * Search text with the default page.
     */
    public QuestionResultWrapper searchQuestionsForSection(String sectionId, String lessonId, String query) throws Echo360Exception {

        return searchQuestionsForSection(sectionId,lessonId,query,0);
    }

    /**
     * All other overloads end here. lessonId and query must be non-null, since isEmpty is called
     * on both.
     */
    public QuestionResultWrapper searchQuestionsForSection(String sectionId, String lessonId, String query, int pageNumber) throws Echo360Exception {

        // Query parameters are added below, so srcParam is not appended to this path.
        String requestResource = questionSearchUri.replace(":sectionId", sectionId);

        String params = "";
        // The lesson id is placed into the query without encoding.
        if (!lessonId.isEmpty()) {
            params = "lessonId=" + lessonId;
        }
        // Each parameter after the first is joined with "&". The isEmpty checks decide whether a
        // separator is needed.
        if (pageNumber > 0) {
            if (params.isEmpty()) {
                params += "pageNumber=" + Integer.toString(pageNumber);
            }
            else {
                params += "&pageNumber=" + Integer.toString(pageNumber);
            }
        }
        // For lessonId "L1", page 2 and query "a b" the result is
        // "?lessonId=L1&pageNumber=2&query=a%20b", because Uri.encode turns the space into %20.
        if (!query.isEmpty()) {
            if (params.isEmpty()) {
                params += "query="  + Uri.encode(query);
            }
            else {
                params += "&query=" + Uri.encode(query);
            }
        }

        // With no parameters at all, the bare path is sent and no "?" is added.
        if (!params.isEmpty()) {
            requestResource += "?" + params;
        }

        Gson gson = new Gson();
        // Search is a POST even though it only reads. The body is a serialized EmptyPostData, so
        // all filters travel in the query string.
        String data = gson.toJson(new EmptyPostData());

        String response = ApiRequest("POST", "application/json", "Bearer " +
                getToken(), requestResource, data, false);

        if (response != null) {

            // The same Gson instance serves to parse the reply.
            ListRequest<QuestionResultWrapper> ret = gson.fromJson(response, new TypeToken<ListRequest<QuestionResultWrapper>>() {}.getType());

            // The search results come back as the first data element, so this returns one
            // QuestionResultWrapper rather than a list.
            return ret.data.get(0);
        }

        return null;
    }

    //GET A QUESTION DETAILS
    public ListRequest<QuestionResult> getQuestion(String questionId) throws Echo360Exception {

        // Reading a question uses the same path as updating and deleting it. Only the verb
        // differs.
        String requestResource = modifyQuestionUri.replace(":questionId", questionId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            Gson gson = new Gson();

            ListRequest<QuestionResult> question = gson.fromJson(response, new TypeToken<ListRequest<QuestionResult>>() {}.getType());

            return question;
        }

        return null;
    }

    //CREATE QUESTION
    public ListRequest<QuestionResult> createQuestion(String sectionId, String question, Boolean isAnnon) throws Echo360Exception {

        // This path has no placeholders. The section, text and anonymity flag all travel in the
        // JSON body.
        String requestResource = createQuestionUri + srcParam;
        String token = "Bearer " + getToken();
        Gson gson = new Gson();
        // This overload builds CreateQuestion without a lesson id. The lesson overload below
        // passes one.
        CreateQuestion qb = new CreateQuestion(sectionId, question, isAnnon);
        String data = gson.toJson(qb);

        // withJson true logs the question text and the response.
        String response = ApiRequest("POST", "application/json", token, requestResource, data, true);

        if (response != null) {
            ListRequest<QuestionResult> result = gson.fromJson(response, new TypeToken<ListRequest<QuestionResult>>() {}.getType());

            return result;
        }

        return null;
    }

    //CREATE QUESTION FOR A LESSON
    public ListRequest<QuestionResult> createQuestion(String sectionId, String lessonId, String question, Boolean isAnnon) throws Echo360Exception {

        String requestResource = createQuestionUri + srcParam;
        String token = "Bearer " + getToken();

        Gson gson = new Gson();
        // The only difference from the overload above is the lesson id passed to CreateQuestion.
        CreateQuestion qb = new CreateQuestion(sectionId, lessonId, question, isAnnon);
        String data = gson.toJson(qb);

        String response = ApiRequest("POST", "application/json", token, requestResource, data, true);

        if (response != null) {
            ListRequest<QuestionResult> result = gson.fromJson(response, new TypeToken<ListRequest<QuestionResult>>() {}.getType());

            return result;
        }

        return null;
    }

    //UPDATE QUESTION
    public ListRequest<QuestionResult> updateQuestion(String questionId, String sectionId, String question, Boolean isAnnon) throws Echo360Exception {

        String token = "Bearer " + getToken();
        // An update sends the full CreateQuestion body again, not just the changed fields, as a
        // PUT on the question's own path.
        String requestResource = modifyQuestionUri.replace(":questionId",questionId) + srcParam;
        Gson gson = new Gson();
        CreateQuestion qb = new CreateQuestion(sectionId, question, isAnnon);
        String data = gson.toJson(qb);

        // The parsed reply uses the same ListRequest<QuestionResult> shape as creation.
        String response = ApiRequest("PUT", "application/json", token, requestResource, data, true);

        if (response != null) {
            ListRequest<QuestionResult> result = gson.fromJson(response, new TypeToken<ListRequest<QuestionResult>>() {}.getType());

            return result;
        }
        return null;
    }

    //UPDATE QUESTION FOR A LESSON
    public ListRequest<QuestionResult> updateQuestion(String questionId, String sectionId, String lessonId, String question, Boolean isAnnon) throws Echo360Exception {

        String token = "Bearer " + getToken();
        // Same as the overload above, except the body also carries the lesson id.
        String requestResource = modifyQuestionUri.replace(":questionId",questionId) + srcParam;
        Gson gson = new Gson();
        CreateQuestion qb = new CreateQuestion(sectionId, lessonId, question, isAnnon);
        String data = gson.toJson(qb);

        String response = ApiRequest("PUT", "application/json", token, requestResource, data, true);

        if (response != null) {
            ListRequest<QuestionResult> result = gson.fromJson(response, new TypeToken<ListRequest<QuestionResult>>() {}.getType());

            return result;
        }

        return null;
    }

    //LIKE/DISLIKE A QUESTION
    public String setQuestionLikeState(String questionId, boolean likeState) throws Echo360Exception {

        // Likes and dislikes hit separate paths. The boolean only picks which one receives the
        // POST.
        String requestResource = likeState  ? likeQuestionUri.replace(":questionId",questionId)
                : dislikeQuestionUri.replace(":questionId",questionId);

        Gson gson = new Gson();
        // A serialized EmptyPostData is sent as the body while the content type is declared as
        // form-urlencoded.
        String data = gson.toJson(new EmptyPostData());

        // Returns the raw reply text so the caller can read the server's answer.
        String response = ApiRequest("POST", "application/x-www-form-urlencoded",	"Bearer " + getToken(), requestResource, data, false);

        if (response != null) {
            return response;
        }

        return null;
    }

    //DELETE QUESTION
    public String deleteQuestion(String questionId) throws Echo360Exception {

        // A DELETE on the question's own path, with no body.
        String requestResource = modifyQuestionUri.replace(":questionId",questionId);

        // withJson true logs the deletion response.
        String response = ApiRequest("DELETE", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, null,	true);

        if (response != null) {
            return response;
        }

        return null;
    }

    /**
     * Lists every response to one question in a single call. No paging parameter is sent.
     */
    public ListRequest<ResponseResult> getResponsesForQuestion(String questionId) throws Echo360Exception {

        String requestResource = responsesUri.replace(":questionId",questionId);

        String response = ApiRequest("GET", "application/x-www-form-urlencoded",
                "Bearer " + getToken(), requestResource, null, false);

        if (response != null) {
            // Parsed with a fresh Gson instance, and the same TypeToken pattern as elsewhere.
            ListRequest<ResponseResult> result = new Gson().fromJson(response, new TypeToken<ListRequest<ResponseResult>>() {
            }.getType());

            return result;
        }

        return null;
    }

    //CREATE NEW RESPONSES TO QUESTION
    public ListRequest<ResponseResult> createResponse(String questionId, String response, Boolean isAnnon) throws Echo360Exception {

        // Responses are created under the question's path, with srcParam appended.
        String requestResource = responsesUri.replace(":questionId", questionId) + srcParam;
        String token = "Bearer " + getToken();
        Gson gson = new Gson();
        // The response text and anonymity flag form the body. The question is identified only by
        // the path.
        CreateResponse rb = new CreateResponse(response, isAnnon);
        String data = gson.toJson(rb);

        String result = ApiRequest("POST", "application/json", token, requestResource, data, true);

        if (result != null) {
            ListRequest<ResponseResult> respResult = gson.fromJson(result, new TypeToken<ListRequest<ResponseResult>>() {}.getType());

            return respResult;
        }

        return null;
    }

    //UPDATE A RESPONSE
    public ListRequest<ResponseResult> updateResponse(String responseId, String response, Boolean isAnnon) throws Echo360Exception {

        // Updates use the response's own path and, unlike creation, no srcParam.
        String requestResource = modifyResponseUri.replace(":responseId",responseId);
        String token = "Bearer " + getToken();
        Gson gson = new Gson();
        // Reuses CreateResponse for the update body, so the body has the same shape as creation.
        CreateResponse rb = new CreateResponse(response, isAnnon);
        String data = gson.toJson(rb);

        String result = ApiRequest("PUT", "application/json", token, requestResource, data, true);

        if (result != null) {
            ListRequest<ResponseResult> respResult = gson.fromJson(result, new TypeToken<ListRequest<ResponseResult>>() {}.getType());

            return respResult;
        }

        return null;
    }

    //LIKE/DISLIKE A RESPONSE
    public String setResponseLikeState(String responseId, boolean likeState) throws Echo360Exception {

        // Same pattern as question likes, on the response paths.
        String requestResource = likeState  ? likeResponseUri.replace(":responseId",responseId)
                : dislikeResponseUri.replace(":responseId",responseId);

        Gson gson = new Gson();
        String data = gson.toJson(new EmptyPostData());

        // The raw text is returned unparsed.
        String response = ApiRequest("POST", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource, data, false);

        if (response != null) {
            return response;
        }

        return null;
    }

    //DELETE RESPONSE
    public String deleteResponse(String responseId) throws Echo360Exception {

        // Deleting needs only the response id, not the parent question id.
        String requestResource = modifyResponseUri.replace(":responseId",responseId);

        // withJson true logs the reply.
        String response = ApiRequest("DELETE", "application/x-www-form-urlencoded", "Bearer " + getToken(), requestResource,	null, true);

        if (response != null) {
            return response;
        }

        return null;
    }

    public boolean setMediaView(String institutionId, String lessonId, MediaView view) throws Echo360Exception {

        // Both placeholders come from arguments, not from the stored fields.
        String requestResource = mediaTrackingURI.replace(":institutionId", institutionId);
        requestResource = requestResource.replace(":lessonId", lessonId);

        Gson gson = new Gson();
        // The caller's MediaView is serialized as the tracking body.
        String data = gson.toJson(view);

        String response = ApiRequest("POST", "application/json", "Bearer " + getToken(), requestResource,	data, true);

        if (response != null) {
            // The whole body is lowercased and searched for the substring "ok", instead of reading
            // a parsed status field.
            if( response.toLowerCase().contains("ok")) return true;
        }

        return false;
    }

    //GET CLOUDFRONT URLS
    public ListRequest<CloudFrontUrl> getCloudFrontUrls(List<S3Url> urls ) throws Echo360Exception {

        // The header is built once and passed into ApiRequest, so a token swapped during this
        // request does not change it.
        String token = "Bearer " + getToken();
        Gson gson = new Gson();

        // The whole list is serialized as a JSON array, so the request body is an array rather
        // than an object.
        String data = gson.toJson(urls);

        String response = ApiRequest("POST", "application/json", token, cloudFrontConvertUri, data, true);

        if (response != null) {
            // Converted URLs come back in the ListRequest data list.
            ListRequest<CloudFrontUrl> cUrls = gson.fromJson(response, new TypeToken<ListRequest<CloudFrontUrl>>() {}.getType());

            return cUrls;
        }
        return null;
    }

    //GET AMAZON CREDENTIALS
    public ListRequest<AmazonCredentials> getAmazonCredentials() throws Echo360Exception {

        // withJson false keeps the credential reply out of the log, which is how ApiRequest
        // decides whether bodies are logged.
        String response = ApiRequest("GET", "application/x-www-form-urlencoded",	"Bearer " + getToken(), amazonCredentialUri, null, false);
        if (response != null) {

            Gson gson = new Gson();
            // Parsed into AmazonCredentials objects inside the usual wrapper.
            ListRequest<AmazonCredentials> creds = gson.fromJson(response, new TypeToken<ListRequest<AmazonCredentials>>() {}.getType());

            return creds;
        }

        return null;
    }


    //POST TO LIBRARY
    public String postMediaFileToLibrary(FilepickerFile file) throws Echo360Exception {

        String token = "Bearer " + getToken();
        // Uses the stored institution id, not an argument.
        String requestResource= publishMediaFileUri.replace(":institutionId", _institutionId);

        // The upload body carries the file name and the whole FilepickerFile object as its blob.
        RawMediaUpload upload = new RawMediaUpload();
        upload.name = file.filename;
        upload.fileBlob= file;


        Gson gson = new Gson();
        // Gson serializes the nested FilepickerFile fields into the JSON body.
        String data = gson.toJson(upload);

        // The raw response is returned for the caller to interpret.
        String response = ApiRequest("POST", "application/json", token, requestResource,	data, true);

        if (response != null) {
            return response;
        }
        return null;
    }



    /***********************************************************************************************
     *                      BASE API CALL FOR HTTP GET POST DELETE PUT REQUESTS                    *
     **********************************************************************************************/
    public String ApiRequest(String httpType, String conType, String token, String apiAppend, String data, Boolean withJson) throws Echo360Exception {

        // Keeps "" when nothing is read. A success always sets it before the loop breaks, so the
        // method returns text or throws, never null.
        String response = "";
        String url = "";

        //Throw exception by default if the type is not specified
        if (httpType == null || httpType.isEmpty()) {
            // All three checks run before logging or any network activity, so bad arguments fail
            // at once.
            throw new Echo360Exception("INVALID_PARAMETER", "Missing HTTP method type");
        }

        if (conType == null || conType.isEmpty()) {
            throw new Echo360Exception("INVALID_PARAMETER", "Missing HTTP content type");
        }

        //Throw exception when there's no API uri argument
        if (apiAppend == null || apiAppend.isEmpty()) {
            throw new Echo360Exception("INVALID_PARAMETER", "Missing HTTP URI");
        }

        //Local variables to collect response from connection
        StringBuilder sb = null;
        // is is declared outside the loop and assigned on each attempt.
        InputStream is = null;

        // The Authorization value is never logged. The request and response bodies are logged only
        // when withJson is true, so pass false for bodies that should stay out of the log.
        _logger.logString("##################################################################");
        // The log lines are written once per call, not once per retry.
        _logger.logString("API Request: ");
        _logger.logString("*** Method: "+httpType);
        // The logged URL includes any query string, such as search text.
        _logger.logString("*** Resource Uri: "+_alpBaseUrl+apiAppend);
        // Body logging is controlled by the same flag that controls response logging below.
        if(withJson) _logger.logString("*** Post Data: "+data);

        //Intialize connection retries
        RetryOnTimeoutStrategy strategy = new RetryOnTimeoutStrategy(5, RetryOnTimeoutStrategy.DEFAULT_WAIT_TIME_IN_MILLI, _logger);

        //Perform the request, retrying on timeouts
        while (strategy.shouldRetry())	{
            // A new connection is opened on each pass, because HttpURLConnection cannot send a
            // second request after disconnect.
            HttpURLConnection con = null;
            try {
                // The URL is rebuilt on each attempt from the same base and path.
                url = _alpBaseUrl + apiAppend;
                con = (HttpURLConnection) (new URL(url)).openConnection();

                con.setRequestMethod(httpType);
                // Connect and read each allow 10 seconds. With five attempts and four 1-second
                // waits, a call whose connections all time out can block for about 54 seconds
                // before it fails.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                // Asks for JSON back whatever content type the request body declares.
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Content-Type", conType);

                // The Authorization header is skipped only for an empty token string. Every caller
                // here passes at least "Bearer ".
                if (!token.isEmpty()) {
                    con.setRequestProperty("Authorization", token);
                }

                // if the request passed in has data to send then attach it to connection
                if (data != null) {
                    //Enable output for the request body
                    con.setDoOutput(true);

                    //Set the length of the request body
                    con.setRequestProperty("Content-Length", Integer.toString(data.getBytes("UTF-8").length));

                    //Write the request body
                    con.getOutputStream().write(data.getBytes("UTF-8"));

                    //Close the output stream
                    con.getOutputStream().close();
                }

                //Read the response body
                is = con.getInputStream();

                //Store data in a BufferReader object to read each line at a time from stream
                //this blocks until it receives a complete line from the stream
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                // A new builder on each attempt, so a failed attempt leaves no partial text
                // behind.
                sb = new StringBuilder();
                String line;

                // readLine strips line endings, and the loop appends '\r' after each line. A body
                // "{\"a\":1}\n" becomes "{\"a\":1}\r", and Gson skips the trailing whitespace.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                    //Manually add on the line break carriage return character
                    sb.append('\r');
                }

                //This response will hold some data if we are calling a returning API call
                response = sb.toString();
                // Closing the reader also closes the connection's input stream before the header
                // check.
                rd.close();

                // The server may return a new token in a "token" response header.
                String tk = con.getHeaderField("token");
                String currentTk = getToken();

                // The stored token is replaced only when the header is non-empty and differs from
                // it, so repeated identical tokens cause no writes.
                if ((tk != null && !tk.isEmpty()) && !currentTk.equals(tk)) {
                    _logger.logString("Swapping Access Token");
                    setToken(tk);
                }

                // Leaves the retry loop after the first successful read. Without it the request
                // would be sent again while retries remain.
                break;

            } catch (SocketTimeoutException e) {
                // This catch must come before the generic Exception catch below.
                // SocketTimeoutException is a subclass, so putting it later would stop timeouts
                // from being retried.
                _logger.logString("Request Timed Out: "+e.getMessage());
                try
                {
                    //Tell the stratefy we have timed out, if have not made the max number of retrys this will wait and tell us to retry again
                    //Throws exception if too many retries were executed and we time out to many times.
                    strategy.timeoutOccured();
                } catch (Exception e1)
                {
                    // Wraps the original timeout, not the strategy's exception, so the cause shows
                    // the network error.
                    throw new Echo360Exception("NETWORK_ERROR", e.getMessage(), e);
                }

            } catch (Exception e) {

                // HttpURLConnection gives an error stream only when the server answered with an
                // error status. Null means the failure happened before any reply, such as a
                // refused connection.
                InputStream er = con.getErrorStream();
                if (er != null) {
                    try {

                        // Reading the status code here is cheap, since the reply has already
                        // arrived.
                        final int code = con.getResponseCode();
                        // A 401 uses up the same retry budget as a timeout, waits, and loops to
                        // resend. The resend carries the same token string this call was given.
                        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            try {
                                strategy.timeoutOccured();
                            } catch (Exception e2) {
                                // Thrown once the retry budget is spent. It keeps the 401 status
                                // code and the original exception.
                                throw new Echo360Exception("Echo360 Service Exception", con.getResponseCode(), "Unauthorized", e);
                            }
                        } else {

                            //Store data in a BufferReader object to read each line at a time from stream
                            //this blocks until it receives a complete line from the stream
                            BufferedReader erd = new BufferedReader(new InputStreamReader(er));

                            // For any other error status, the server's error body is read with the
                            // same '\r' joining as a success body.
                            sb = new StringBuilder();
                            String eline;
                            while ((eline = erd.readLine()) != null) {
                                sb.append(eline);
                                //Manually add on the line break carriage return character
                                sb.append('\r');
                            }
                            erd.close();

                            // Carries the status code and error body to the caller. Error bodies
                            // are never logged here.
                            throw new Echo360Exception("Echo360 Service Exception", con.getResponseCode(), sb.toString(), e);
                        }
                    } catch (IOException b) {
                        // Covers failures while reading the error stream, and wraps the original
                        // failure instead of the read error.
                        throw new Echo360Exception(e.getMessage(), e);
                    }
                } else {
                    // Failures with no server reply are rethrown at once, without any retry.
                    throw new Echo360Exception(e.getMessage(), e);
                }

            } finally {
                // Runs after success, after a retryable failure, and when an exception leaves the
                // method, so every attempt's connection is released.
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        //DISPLAY SUCCESSFUL RESPONSE
        if (withJson) {
            // Only successful bodies reach this point, and only when withJson asks for them.
            _logger.logString("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^Response^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            _logger.logString(response);
            _logger.logString("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        }

        return response;
    }

    /**
     * getUserSections uses the constant names as path segments through toString, so renaming a
     * constant changes the request path.
     */
    public enum UserRole {
        Admin,
        Instructor,
        Student;
    }

    /**
     * A countdown that ApiRequest consults before each attempt and notifies after each timeout or
     * 401. It is created new for each request, so the budget never carries over between calls.
     */
    static class RetryOnTimeoutStrategy
    {
        //Default number of retries that will be executed on this stratefy
        public static final int DEFAULT_RETRIES = 3;

        //The amount of time to wait before retrying an API call if it times out
        public static final long DEFAULT_WAIT_TIME_IN_MILLI = 1000;

        //Logger object for debugging
        private Logger _logger;

        //Number of retries is the total times we can retry, numLeft counts down the retries until its 0 and no more retries can be used
        private int numRetries, numLeft;

        //Time in between retries
        private long timeToWait;

        /**
         * The first argument counts total attempts, not retries after the first. ApiRequest passes
         * 5, which allows five sends and four waits.
         */
        public RetryOnTimeoutStrategy(int maxNumberOfRetries, long timeToWaitBetweenRetrys, Logger l)
        {
            // Kept only to report the limit in the failure message.
            numRetries = maxNumberOfRetries;
            numLeft = maxNumberOfRetries;
            this.timeToWait = timeToWaitBetweenRetrys;

            _logger = l;
        }

        /**
         * Stays true until numLeft reaches zero. Because timeoutOccured throws at that point, the
         * request loop never exits through this check while an attempt is still pending.
         */
        public boolean shouldRetry()
        {
            return numLeft > 0;
        }

        public void timeoutOccured() throws Exception
        {
            // Decrements before checking, so with 5 the fifth failure drops the count to 0 and
            // throws instead of waiting.
            --numLeft;

            if (!shouldRetry())
            {
                // With the values ApiRequest passes, the message reads "Retry Failed: Total 5
                // attempts made at interval 1000ms".
                throw new Exception("Retry Failed: Total " + numRetries + " attempts made at interval " + getTimeToWait() + "ms");
            }

            _logger.logString("Network Timed out, " + numLeft + " retries left ");
            // Sleeps only when another attempt will follow, so the last failure is reported
            // without a final wait.
            waitUntilNextTry();
        }

        public long getTimeToWait()
        {
            return this.timeToWait;
        }

        private void waitUntilNextTry()
        {
            try
            {
                // Blocks the calling thread for the fixed interval. No backoff is applied, so
                // every wait is the same length.
                Thread.sleep(getTimeToWait());

            } catch (InterruptedException e)
            {
                //Do nothing, if the current thread retry waiting gets interrupted just continue on
                return;
            }
        }
    }
}
