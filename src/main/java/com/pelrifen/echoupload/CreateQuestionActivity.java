/*
 * Shows a form to write a new question for a lesson or to edit an existing one, and hands the text
 * and the anonymous flag to a background task that sends them to the server. A question id in the
 * intent puts the screen in edit mode: the form is filled from the shared current-lesson question
 * list and the send runs as an update. Without one, the send runs as a create. While the screen is
 * in front it holds a PubNub subscription on the section's channels and applies question created,
 * status and deleted events to that same shared list. Task results come back through Handler
 * fields, which change the list and close the screen on success, or resubscribe and show a toast
 * on failure.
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
import com.pelrifen.alplib.models.requests.ListRequest;
import com.pelrifen.echoupload.model.PubNubClassModel;
import com.pelrifen.echoupload.networking.alp.CreateQuestionForLesson;
import com.pelrifen.echoupload.networking.alp.GetQuestionForId;
import com.pelrifen.echoupload.networking.alp.UpdateQuestionForLesson;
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

public class CreateQuestionActivity extends AppCompatActivity {
    /**
     * Section and lesson ids come from the intent and are passed unchanged to the create and
     * update tasks and to the channel names.
     */
    private String _sectionId;
    private String _lessonId;
    /**
     * Null means create mode and non-null means edit mode; the title, button label, form prefill
     * and chosen task all branch on it.
     */
    private String _questionId;
    /**
     * The activity itself, passed to each networking task it starts.
     */
    private Activity _appActivity;
    private Context _appContext;
    private EditText _questionBody;
    private CheckBox _questionAnonymous;
    /**
     * Created in registerForPubnub and destroyed in onPause; it stays null until a resume finds a
     * user PubNub key.
     */
    private PubNub _pubnub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_question);

        Toolbar toolbar = findViewById(R.id.createQuestionToolbar);
        setSupportActionBar(toolbar);
        _appContext = this.getApplicationContext();
        _appActivity = this;

        Intent intent = getIntent();
        // getStringExtra gives null for a missing extra, so an intent without "questionId" opens
        // the screen in create mode.
        _sectionId = intent.getStringExtra("sectionId");
        _lessonId = intent.getStringExtra("lessonId");
        _questionId = intent.getStringExtra("questionId");

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if(_questionId == null)
            this.setTitle(this.getString(R.string.activity_create_question_title));
        else
            this.setTitle(this.getString(R.string.activity_create_question_title_update));

        _questionBody = this.findViewById(R.id.createQuestionBody);
        _questionAnonymous = this.findViewById(R.id.createQuestionAnonymous);
        Button _questionSubmit = this.findViewById(R.id.createQuestionSubmit);
        // In edit mode the form is filled from the question already held in the shared list, not
        // fetched again.
        if(_questionId != null){
            _questionSubmit.setText(R.string.activity_create_question_btn_save);

            ArrayList<QuestionResult> lessonQuestions;
            // The first entry with a matching id fills the form. If no entry matches, the body
            // stays empty and the box unchecked, but the screen still sends as an update.
            lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

            for(int i = 0; i < lessonQuestions.size(); i++)
                if(lessonQuestions.get(i).question.id.equals(_questionId)){
                    _questionBody.setText(lessonQuestions.get(i).question.body);
                    _questionAnonymous.setChecked(lessonQuestions.get(i).question.anonymous);

                    break;
                }
        }

        _questionSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the empty string is refused; the text is not trimmed, so a body of spaces
                // passes this check.
                if(!_questionBody.getText().toString().isEmpty()){
                    // Live events stop while the request is in flight. A failed create or edit
                    // resubscribes, and onResume subscribes again if the screen comes back.
                    if(_pubnub != null)
                        _pubnub.unsubscribeAll();

                    if(_questionId == null){
                        Analytics.sendAnalyticData("interaction", "Button_Click", "create_question");

                        // The result comes back on createQuestionHandler, which adds the question
                        // to the list or resubscribes on failure.
                        ApplicationContext.submitRunnableTask(new CreateQuestionForLesson(_appActivity, _sectionId, _lessonId, _questionBody.getText().toString(), _questionAnonymous.isChecked(), createQuestionHandler));
                    }
                    else{
                        Analytics.sendAnalyticData("interaction", "Button_Click", "edit_question");

                        // The result comes back on updateQuestionHandler, which swaps the list
                        // entry or resubscribes on failure.
                        ApplicationContext.submitRunnableTask(new UpdateQuestionForLesson(_appActivity, _sectionId, _lessonId, _questionId, _questionBody.getText().toString(), _questionAnonymous.isChecked(), updateQuestionHandler));
                    }
                }
                else
                    Toast.makeText(_appContext, R.string.activity_create_question_body_not_empty, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists shared user data each time the screen leaves the foreground.
        ApplicationContext.saveUserData();

        // This pairs with registerForPubnub in onResume, so a subscription exists only while the
        // screen is visible.
        if(_pubnub != null) {
            _pubnub.unsubscribeAll();
            _pubnub.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first start too, because onResume follows onCreate, so no separate subscribe
        // is needed in onCreate.
        registerForPubnub();
    }

    private void registerForPubnub(){
        // Without a user PubNub key, nothing is subscribed and the screen works without live
        // updates.
        if(ApplicationContext.AlpInstitutionUserPubNubKey != null){
            try{
                // The client uses the user id, subscribe and publish keys, auth key, TLS, and the
                // legacy crypto module with the institution cipher key, so received payloads are
                // decrypted before they reach the listener.
                PNConfiguration pnConfiguration = PNConfiguration.builder(new UserId(ApplicationContext.AlpInstitutionUserId), ApplicationContext.AlpInstitutionPubNubSubscriber)
                    .publishKey(ApplicationContext.AlpInstitutionPubNubPublisher)
                    .authKey(ApplicationContext.AlpInstitutionUserPubNubKey)
                    .secure(true)
                    .cryptoModule(CryptoModule.createLegacyCryptoModule(ApplicationContext.AlpInstitutionPubNubCipher, false))
                    .build();

                // A client left from before the request is destroyed first.
                if(_pubnub != null)
                    _pubnub.destroy();
                _pubnub = PubNub.create(pnConfiguration);
                // The listener is attached before subscribe runs, so messages from the first
                // moment of the subscription are delivered.
                _pubnub.addListener(new pubnubCallback());

                ArrayList<String> channels = new ArrayList<>();

                // Instructors also get the instructor channel. For section "42", an instructor
                // joins "sectionInstructor-42" and "section-42", and anyone else joins only
                // "section-42".
                if(ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor))
                    channels.add("sectionInstructor-" + _sectionId);

                channels.add("section-" + _sectionId);

                _pubnub.subscribe().channels(channels).execute();
            }
            catch(PubNubException e){
                // The error is only logged; the screen stays usable without live events.
                ApplicationContext.ApiLogger.logString("Error initializing pubnub " + e.getMessage());
            }
        }
    }

    /**
     * Only status and message do work. The other callbacks are empty overrides that ignore those
     * event kinds.
     */
    private class pubnubCallback extends SubscribeCallback{
        public void status(PubNub pubnub, PNStatus status){
            ApplicationContext.ApiLogger.logString("status : Status on channel " + status.toString());
        }

        /**
         * The message is read as a JSON string value whose text is itself the event JSON, which
         * handlePubnubEvent parses.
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
     * Parses one event and picks a branch with contains on eventType, checked in order, so created
     * is tested before status and deleted.
     */
    private void handlePubnubEvent(String json){
        try{
            Gson gson = new Gson();
            PubNubClassModel pubNubData = gson.fromJson(json, PubNubClassModel.class);

            ArrayList<QuestionResult> lessonQuestions;
            lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

            // The question is fetched only if its id is not already in the list. This keeps a
            // question that createQuestionHandler just put at the head from being added a second
            // time.
            if(pubNubData.eventType.contains("questionCreated")){
                boolean matchFound = false;

                for(QuestionResult questionResult : lessonQuestions)
                    if(questionResult.question.id.equals(pubNubData.questionId)){
                        matchFound = true;

                        break;
                    }

                // GetQuestionForId reports back on newQuestionHandler, which inserts the fetched
                // question.
                if(!matchFound)
                    ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubNubData.questionId, newQuestionHandler));
            }
            else if(pubNubData.eventType.contains("questionStatus")){
                // Counts are overwritten on every entry with the id, with no break; an id not in
                // the list changes nothing.
                for(QuestionResult questionResult : lessonQuestions)
                    if(questionResult.question.id.equals(pubNubData.questionId)){
                        questionResult.question.responseCount = pubNubData.responseCount;
                        questionResult.question.likeCount = pubNubData.likeCount;
                    }
            }
            else if(pubNubData.eventType.contains("questionDeleted"))
                for(int i = 0; i < lessonQuestions.size(); i++)
                    if(lessonQuestions.get(i).question.id.equals(pubNubData.questionId)){
                        // Only the first match is removed, and the loop stops at once, so no
                        // indices are shifted while it is still walking the list.
                        lessonQuestions.remove(i);

                        break;
                    }
        }
        catch(Exception e){
            // Malformed JSON, a missing eventType and any other error in this method all end here
            // and are only logged, leaving the list as it was.
            ApplicationContext.ApiLogger.logString("successCallback: Error Parsing Json - " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow only closes this screen.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The handler is built while the activity is being constructed on the main thread, so its
     * callback runs there, where the shared list and views are changed.
     */
    private final Handler createQuestionHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            // A null obj means the create task failed.
            ListRequest response = (ListRequest)msg.obj;

            if(response != null){
                ArrayList<QuestionResult> lessonQuestions;
                lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

                // The first returned item goes to the head of the shared list. The response must
                // carry at least one item.
                lessonQuestions.add(0, (QuestionResult)response.data.get(0));

                // The screen closes without resubscribing, so the subscription dropped on send
                // stays off.
                finish();
            }
            else{
                // Subscribing again restores the live events dropped when the send began, before
                // the user retries.
                registerForPubnub();

                Toast.makeText(_appContext, R.string.activity_create_question_failed, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    });

    /**
     * Handles the update task's result in the same way as the create handler, but replaces an
     * entry instead of adding one.
     */
    private final Handler updateQuestionHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            ListRequest response = (ListRequest)msg.obj;

            if(response != null){
                ArrayList<QuestionResult> lessonQuestions;
                lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

                // The entry is replaced in place, so its position in the list is kept. If no id
                // matches, the list is unchanged but the screen still closes.
                for(int i = 0; i < lessonQuestions.size(); i++)
                    if(lessonQuestions.get(i).question.id.equals(_questionId)){
                        lessonQuestions.set(i, (QuestionResult)response.data.get(0));

                        break;
                    }

                finish();
            }
            else {
                // As for a failed create, the subscription dropped on send is made again.
                registerForPubnub();
                Toast.makeText(_appContext, R.string.activity_create_question_failed, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    });

    /**
     * Receives the question fetched for a created event. A null result means the fetch failed and
     * is ignored.
     */
    private final Handler newQuestionHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            QuestionResult response = (QuestionResult)msg.obj;

            if(response != null){
                ArrayList<QuestionResult> lessonQuestions;
                lessonQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

                // New questions go to the head of the list, as with a question created on this
                // screen.
                lessonQuestions.add(0, response);
            }

            return true;
        }
    });
}
