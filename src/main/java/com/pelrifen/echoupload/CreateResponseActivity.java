/*
 * Shows a form to write a response to a question or to edit one, sends it through a background
 * task, and closes the screen when the task reports success. In edit mode the response id and a
 * JSON copy of the response arrive in the intent, and the form is filled from that JSON rather
 * than from shared state. Like the question screen, it subscribes to the section's PubNub channels
 * while in front. It keeps the shared current-lesson question list in step with question created,
 * edited, status and deleted events, and fetches full questions through GetQuestionForId where an
 * event carries only an id.
 */
package com.pelrifen.echoupload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.ResponseResult;
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.echoupload.model.PubNubClassModel;
import com.pelrifen.echoupload.networking.alp.CreateResponseForQuestion;
import com.pelrifen.echoupload.networking.alp.GetQuestionForId;
import com.pelrifen.echoupload.networking.alp.UpdateResponseForQuestion;
import com.pelrifen.echoupload.utils.Analytics;
import com.google.gson.Gson;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.crypto.CryptoModule;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.v2.PNConfiguration;

import java.util.ArrayList;

public class CreateResponseActivity extends AppCompatActivity {
    private String _sectionId;
    /**
     * Used only when creating a response, as the question the new response belongs to.
     */
    private String _questionId;
    private Activity _appActivity;
    private Context appContext;
    private EditText _responseBody;
    private CheckBox _responseAnonymous;
    /**
     * Null means create mode; non-null selects the update task, the update title and the save
     * label.
     */
    private String _responseId;
    /**
     * JSON text of the response being edited. It is read only when a response id is present.
     */
    private String _responseDetails;
    /**
     * Parsed from _responseDetails in edit mode to fill the body and the anonymous box.
     */
    private ResponseResult _resonseObject;
    /**
     * Created in registerForPubnub on each resume and destroyed in onPause.
     */
    private PubNub _pubnub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_response);

        Toolbar toolbar = findViewById(R.id.createResponseToolbar);
        setSupportActionBar(toolbar);
        appContext = this.getApplicationContext();
        _appActivity = this;

        Intent intent = getIntent();
        _sectionId = intent.getStringExtra("sectionId");
        _questionId = intent.getStringExtra("questionId");
        _responseId = intent.getStringExtra("responseId");
        // A response id given without responseDetails leaves nothing to parse the form from.
        _responseDetails = intent.getStringExtra("responseDetails");

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if(_responseId == null)
            this.setTitle(this.getString(R.string.activity_create_response_title));
        else
            this.setTitle(this.getString(R.string.activity_create_response_title_update));

        _responseBody = this.findViewById(R.id.createResponseBody);
        _responseAnonymous = this.findViewById(R.id.createResponseAnonymous);
        Button _responseSubmit = this.findViewById(R.id.createResponseSubmit);
        if(_responseId != null){
            // Reuses the question screen's save label for the edit button.
            _responseSubmit.setText(R.string.activity_create_question_btn_save);

            // Gson maps the intent JSON onto ResponseResult; its response field must be present
            // for the two lines that follow.
            _resonseObject = new Gson().fromJson(_responseDetails, ResponseResult.class);
            _responseBody.setText(_resonseObject.response.body);
            _responseAnonymous.setChecked(_resonseObject.response.anonymous);
        }

        _responseSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is checked only for being empty; whitespace is not trimmed.
                if(!_responseBody.getText().toString().isEmpty()){
                    if(_responseId == null){
                        Analytics.sendAnalyticData("interaction", "Button_Click", "create_response");

                        // A create needs only the question id; the section id is not sent.
                        ApplicationContext.submitRunnableTask(new CreateResponseForQuestion(_appActivity, _questionId, _responseBody.getText().toString(), _responseAnonymous.isChecked(), createResponseHandler));
                    }
                    else{
                        Analytics.sendAnalyticData("interaction", "Button_Click", "edit_question");

                        // An update needs only the response id. Its result goes to
                        // createResponseHandler, so both modes share the same success and failure
                        // handling.
                        ApplicationContext.submitRunnableTask(new UpdateResponseForQuestion(_appActivity, _responseId, _responseBody.getText().toString(), _responseAnonymous.isChecked(), createResponseHandler));
                    }
                }
                else
                    Toast.makeText(appContext, R.string.activity_create_response_body_empty, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists shared user data whenever the screen leaves the foreground.
        ApplicationContext.saveUserData();

        // This pairs with registerForPubnub in onResume, so live events arrive only while the
        // screen is visible.
        if(_pubnub != null) {
            _pubnub.unsubscribeAll();
            _pubnub.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerForPubnub();
    }

    private void registerForPubnub(){
        // Without a user PubNub key, no client is created and the screen runs without live events.
        if(ApplicationContext.AlpInstitutionUserPubNubKey != null){
            try{
                PNConfiguration pnConfiguration = PNConfiguration.builder(new UserId(ApplicationContext.AlpInstitutionUserId), ApplicationContext.AlpInstitutionPubNubSubscriber)
                    .publishKey(ApplicationContext.AlpInstitutionPubNubPublisher)
                    .authKey(ApplicationContext.AlpInstitutionUserPubNubKey)
                    .secure(true)
                    .cryptoModule(CryptoModule.createLegacyCryptoModule(ApplicationContext.AlpInstitutionPubNubCipher, false))
                    .build();

                // Each call builds a new client and overwrites the field; the one from the
                // previous resume was destroyed in onPause.
                _pubnub = PubNub.create(pnConfiguration);
                _pubnub.addListener(new pubnubCallback());

                ArrayList<String> channels = new ArrayList<>();

                // For section "7", an instructor subscribes to "sectionInstructor-7" and
                // "section-7", and other roles only to "section-7".
                if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor))
                    channels.add("sectionInstructor-" + _sectionId);

                channels.add("section-" + _sectionId);

                _pubnub.subscribe().channels(channels).execute();
            }
            catch(PubNubException e){
                // The failure is only logged, and the form still works.
                ApplicationContext.ApiLogger.logString("Error initializing pubnub " + e.getMessage());
            }
        }
    }

    /**
     * Only status and message are acted on; the other overrides are empty.
     */
    private class pubnubCallback extends SubscribeCallback{
        public void status(PubNub pubnub, PNStatus status){
            ApplicationContext.ApiLogger.logString("status : Status on channel " + status.toString());
        }

        /**
         * The payload is read as a JSON string whose text is the event JSON, then passed to the UI
         * thread.
         */
        public void message(PubNub pubnub, PNMessageResult message){
            // Handled on the UI thread, where the shared question list is changed.
            final String json = message.getMessage().getAsString();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    handlePubnubEvent(json);
                }
            });
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence){

        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult signal){

        }

        @Override
        public void uuid(PubNub pubnub, PNUUIDMetadataResult pnUUIDMetadataResult){

        }

        @Override
        public void channel(PubNub pubnub, PNChannelMetadataResult pnChannelMetadataResult){

        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult){

        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult){

        }

        @Override
        public void file(PubNub pubnub, PNFileEventResult pnFileEventResult){

        }
    }

    /**
     * Picks a branch with contains on eventType, in order: created, edited, status, deleted.
     * Unlike the question screen, it also handles edits.
     */
    private void handlePubnubEvent(String json){
        try{
            Gson gson = new Gson();
            PubNubClassModel pubNubData = gson.fromJson(json, PubNubClassModel.class);

            ArrayList<QuestionResult> lessonQuestions;
            lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

            // Fetches the full question without first checking whether its id is already in the
            // list.
            if(pubNubData.eventType.contains("questionCreated"))
                ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubNubData.questionId, newQuestionHandler));
            else if(pubNubData.eventType.contains("questionEdited"))
                ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubNubData.questionId, editedQuestionHandler));
            else if(pubNubData.eventType.contains("questionStatus")){
                // Like and response counts from the event overwrite those on each entry with the
                // matching id.
                for(QuestionResult questionResult : lessonQuestions)
                    if(questionResult.question.id.equals(pubNubData.questionId)){
                        questionResult.question.responseCount = pubNubData.responseCount;
                        questionResult.question.likeCount = pubNubData.likeCount;
                    }
            }
            else if(pubNubData.eventType.contains("questionDeleted"))
                for(int i = 0; i < lessonQuestions.size(); i++)
                    if(lessonQuestions.get(i).question.id.equals(pubNubData.questionId)){
                        // Removes only the first matching entry and stops, so removal never shifts
                        // an index the loop still uses.
                        lessonQuestions.remove(i);

                        break;
                    }
        }
        catch(Exception e){
            // Bad JSON or a missing eventType lands here and is only logged.
            ApplicationContext.ApiLogger.logString("successCallback: Error Parsing Json - " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves both the create and the update task. Success is judged only by a non-null result, and
     * the shared question list is not touched here.
     */
    private final Handler createResponseHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            ListRequest response = (ListRequest)msg.obj;

            if(response != null)
                finish();
            else
                Toast.makeText(appContext, R.string.activity_create_response_failed, Toast.LENGTH_SHORT).show();

            return true;
        }
    });

    /**
     * A fetched question from a created event goes to the head of the shared list; a null fetch
     * result is ignored.
     */
    private final Handler newQuestionHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            QuestionResult response = (QuestionResult)msg.obj;

            if(response != null){
                ArrayList<QuestionResult> lessonQuestions;
                lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

                lessonQuestions.add(0, response);
            }

            return true;
        }
    });

    /**
     * The shared list is read afresh on each access. Every entry with the fetched id is replaced
     * by the new copy, with no break after a match.
     */
    private final Handler editedQuestionHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            QuestionResult response = (QuestionResult)msg.obj;

            if(response != null){
                for(int i = 0; i < ApplicationContext.getCurrentLessonQuestions().QuestionList.size(); i++)
                    if(ApplicationContext.getCurrentLessonQuestions().QuestionList.get(i).question.id.equals(response.question.id)){
                        ApplicationContext.getCurrentLessonQuestions().QuestionList.set(i, response);
                    }
            }

            return true;
        }
    });
}
