/*
 * Shows the questions of one lesson as a list the user can refresh, like, open and add to, and
 * keeps it current through PubNub messages. The list lives in ApplicationContext as the current
 * lesson's questions. The adapter, click handlers, PubNub event code and Handler callbacks all
 * read or change that same list, then call notifyDataSetChanged and checkOverlay to redraw.
 * Network work runs as tasks given to ApplicationContext.submitRunnableTask, and results come back
 * as Messages to the Handler fields. onResume loads or reuses the list and subscribes to PubNub,
 * onPause tears the subscription down, and onDestroy clears the shared list.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.UserReceipt;
import com.pelrifen.echoupload.model.LessonQuestionList;
import com.pelrifen.echoupload.model.PubNubClassModel;
import com.pelrifen.echoupload.networking.alp.GetAllQuestionsForLesson;
import com.pelrifen.echoupload.networking.alp.GetQuestionForId;
import com.pelrifen.echoupload.networking.alp.SetQuestionLikeState;
import com.pelrifen.echoupload.utils.Analytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class QuestionListActivity extends AppCompatActivity {
    /**
     * _sectionId and _lessonId come from the starting Intent and are passed on to every task and
     * activity this screen starts; they are null if the extras are missing.
     */
    private String _sectionId;
    private String _lessonId;
    /**
     * _appContext is used for the like-failure toast; _appActivity is this activity, handed to the
     * question and like tasks.
     */
    private Context _appContext;
    /**
     * Shown only while the shared question list is empty; see checkOverlay.
     */
    private LinearLayout _overlayLayout;
    private ListView _questionList;
    /**
     * Stays null until a list is first bound in questionHandler or onResume, so every
     * notifyDataSetChanged outside those paths is guarded by a null check.
     */
    private QuestionListAdapter _listAdapter;
    private Activity _appActivity;

    /**
     * Built anew by registerForPubnub on each onResume and destroyed in onPause.
     */
    private PubNub _pubnub;

    private SwipeRefreshLayout _swypeRefreshLayout;

    /**
     * Only wires up views and listeners; loading the list and subscribing happen in onResume,
     * which always follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_list);

        Intent startingIntent = getIntent();
        _sectionId = startingIntent.getStringExtra("sectionId");
        _lessonId = startingIntent.getStringExtra("lessonId");

        _appContext = getApplicationContext();
        _appActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.questionListToolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.activity_question_list_title));

        _overlayLayout = (LinearLayout) findViewById(R.id.questionListNotificationLayout);

        // Event handler called when a user taps a question, this opens the responses for that question
        _questionList = (ListView) findViewById(R.id.questionList);
        _questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the shared list directly, and that is the same list object
                // the adapter draws from, so row positions and list positions match.
                QuestionResult questionResult = ApplicationContext.getCurrentLessonQuestions().QuestionList.get(i);

                Intent intent = new Intent(QuestionListActivity.this, QuestionResponseActivity.class);
                intent.putExtra("lessonId", _lessonId);
                intent.putExtra("sectionId", _sectionId);
                // Only ids are passed on, not the question object itself.
                intent.putExtra("questionId", questionResult.question.id);
                startActivity(intent);
            }
        });

        _swypeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.questionListRefresh);
        _swypeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh refetches the whole list from the server instead of relying on
                // PubNub events.
                updateQuestions();
            }
        });

        FloatingActionButton newQuestionBtn = (FloatingActionButton) findViewById(R.id.questionListAddFAB);
        newQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionListActivity.this, CreateQuestionActivity.class);
                intent.putExtra("lessonId", _lessonId);
                intent.putExtra("sectionId", _sectionId);

                startActivity(intent);
            }
        });
    }

    /**
     * Shows the refresh spinner and starts the background fetch; questionHandler receives the list
     * on the main thread, replaces the shared list and hides the spinner again.
     */
    private void updateQuestions(){
        _swypeRefreshLayout.setRefreshing(true);
        ApplicationContext.submitRunnableTask(new GetAllQuestionsForLesson(QuestionListActivity.this, _sectionId, _lessonId, questionHandler));
    }

    private void registerForPubnub(){

        if (ApplicationContext.AlpInstitutionUserPubNubKey == null)
            return; // Without a pubnub key we can't listen

        // Every setting comes from ApplicationContext: the user id becomes the PubNub UserId, the
        // auth key grants access, and the cipher configures the legacy crypto module used to
        // decrypt messages.
        try{
            // Set up the pubnub configuration
            PNConfiguration config = PNConfiguration.builder(new UserId(ApplicationContext.AlpInstitutionUserId), ApplicationContext.AlpInstitutionPubNubSubscriber)
                    .publishKey(ApplicationContext.AlpInstitutionPubNubPublisher)
                    .authKey(ApplicationContext.AlpInstitutionUserPubNubKey)
                    .secure(true)
                    .cryptoModule(CryptoModule.createLegacyCryptoModule(ApplicationContext.AlpInstitutionPubNubCipher, false))
                    .build();

            // Create pubnub instance
            _pubnub = PubNub.create(config);

            // Add a pubnub listener to handle published events
            _pubnub.addListener(new pubnubCallback());


            List<String> channels = new ArrayList<>();

            // Instructors listen on two channels, everyone else on one; with sectionId "42" an
            // instructor subscribes to "sectionInstructor-42" and "section-42".
            if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                channels.add("sectionInstructor-" + _sectionId);
            }
            channels.add("section-" + _sectionId);

            // Messages on these channels arrive through pubnubCallback, which passes them to the
            // UI thread.
            _pubnub.subscribe().channels(channels).execute();

        }
        catch(PubNubException e){
            // Log any errors setting up pubnub
            ApplicationContext.ApiLogger.logString("Error initializing pubnub " + e.getMessage());
        }
    }

    /**
     * Parses one PubNub payload and applies it to the shared list. Event types are matched by
     * substring with contains, in the order created, edited, status, deleted, so only the first
     * matching branch runs. Any exception, such as malformed JSON or a missing eventType, is
     * caught and only logged.
     */
    private void handlePubnubEvent(String json){
        try {
            Gson g = new Gson();
            PubNubClassModel pubNubEvent = g.fromJson(json, PubNubClassModel.class);
            ArrayList<QuestionResult> questionList = ApplicationContext.getCurrentLessonQuestions().QuestionList;

            if (pubNubEvent.eventType.contains("questionCreated")) {
                // Receive a question created event
                boolean questionDoesNotExist = true;

                // Check if the question already exists in our local questionList
                for(QuestionResult q : questionList){
                    // The scan does not stop at a match; a single hit is enough to skip the fetch.
                    if( q.question.id.equals(pubNubEvent.questionId)){
                        questionDoesNotExist = false;
                    }
                }

                // If the question is new then add it to our local questionList
                if (questionDoesNotExist) {
                    // The event carries only the id, so the full question is fetched;
                    // newQuestionHandler inserts it when the result comes back.
                    ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubNubEvent.questionId, newQuestionHandler));
                }

            } else if (pubNubEvent.eventType.contains("questionEdited")) {
                // Receive a question edited event, get the full question object and set it in our local list
                ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubNubEvent.questionId, editedQuestionHandler));

            } else if (pubNubEvent.eventType.contains("questionStatus")) {
                // Receive a question status event, this a general event that indicates any number of changes to a questions properties

                // Update the responses and likes on the question
                for (QuestionResult question : questionList) {
                    // Counts are copied from the event into every matching entry in place; the
                    // adapter shows them on the next redraw.
                    if (question.question.id.equals(pubNubEvent.questionId)) {
                        question.question.responseCount = pubNubEvent.responseCount;
                        question.question.likeCount = pubNubEvent.likeCount;
                    }
                }

                // The overlay and adapter updates run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        checkOverlay();

                        if (_listAdapter != null) {
                            _listAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
            else if (pubNubEvent.eventType.contains("questionDeleted")) {

                // Receive a question deleted event, remove from lists
                int index = 0;
                // index follows the for-each position by hand so remove(int) can be used; the
                // break right after removal ends the loop before its iterator advances over the
                // changed list, which would throw ConcurrentModificationException.
                for( QuestionResult question: questionList){
                    if( question.question.id.equals(pubNubEvent.questionId)){
                        questionList.remove(index);

                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                checkOverlay();

                                if (_listAdapter != null) {
                                    _listAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        break;
                    }
                    index++;
                }
            }

        }catch(Exception e){
            ApplicationContext.ApiLogger.logString("successCallback: Error Parsing Json - " + e.getMessage()); }
    }

    /**
     * A Handler built with only a Callback uses the Looper of the thread that constructs the
     * activity, the main thread, so these callbacks may touch views. This one expects msg.obj to
     * be an ArrayList of QuestionResult, stores it as the current lesson's list and binds a new
     * adapter to that same list object.
     */
    private final Handler questionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ArrayList<QuestionResult> questionList = (ArrayList<QuestionResult>) msg.obj;
            LessonQuestionList currentQuestions = new LessonQuestionList(_lessonId, questionList);
            // From here on every other path edits this stored list through
            // getCurrentLessonQuestions, and the adapter sees those edits because it holds the
            // same list.
            ApplicationContext.setCurrentLessonQuestions(currentQuestions);

            _listAdapter = new QuestionListAdapter(QuestionListActivity.this, R.layout.list_question_row, ApplicationContext.getCurrentLessonQuestions().QuestionList);
            _questionList.setAdapter(_listAdapter);

            checkOverlay();
            _swypeRefreshLayout.setRefreshing(false);

            return true;
        }
    });

    /**
     * Inserts a fetched question at index 0 so it appears first in the list; a null result leaves
     * the list unchanged and nothing is redrawn.
     */
    private final Handler newQuestionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            QuestionResult newQuestion = (QuestionResult) msg.obj;
            if( newQuestion != null) {
                ApplicationContext.getCurrentLessonQuestions().QuestionList.add(0, newQuestion);
                checkOverlay();
                if (_listAdapter != null)
                    _listAdapter.notifyDataSetChanged();
            }
            return true;
        }
    });

    /**
     * Replaces every entry whose id matches the edited question, keeping its position; if none
     * matches, the list is unchanged but still redrawn.
     */
    private final Handler editedQuestionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            QuestionResult editedQuestion = (QuestionResult) msg.obj;
            if( editedQuestion != null) {
                for (int i = 0; i < ApplicationContext.getCurrentLessonQuestions().QuestionList.size(); i++) {
                    if( ApplicationContext.getCurrentLessonQuestions().QuestionList.get(i).question.id.equals(editedQuestion.question.id) ){
                        ApplicationContext.getCurrentLessonQuestions().QuestionList.set(i, editedQuestion);
                    }
                }

                checkOverlay();
                if (_listAdapter != null)
                    _listAdapter.notifyDataSetChanged();
            }
            return true;
        }
    });

    /**
     * The like flag is changed locally before the request finishes; this handler acts only on a
     * null result, read as a failed like, by showing a toast.
     */
    private final Handler likedQuestionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if( msg.obj ==  null) {
                Toast.makeText(_appContext, getString(R.string.activity_question_list_failed_to_like), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });

    /**
     * Example: after the last question is deleted the size is 0, so the overlay becomes VISIBLE;
     * the next question added hides it again.
     */
    private void checkOverlay(){
        if( ApplicationContext.getCurrentLessonQuestions().QuestionList.size() > 0){
            _overlayLayout.setVisibility(View.GONE);
        } else{
            _overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // User data is saved on every pause, before the PubNub client is released.
        ApplicationContext.saveUserData();

        // _pubnub stays null when there is no PubNub key or when setup threw. The client is
        // destroyed with its threads; onResume builds a new one.
        if( _pubnub != null) {
            _pubnub.unsubscribeAll();
            _pubnub.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when the stored list belongs to another lesson; otherwise the existing list
        // is reused and just redrawn, with an adapter created first if this instance has none yet.
        if( !ApplicationContext.getCurrentLessonQuestions().LessonId.equals(_lessonId)){
            updateQuestions();
        } else{
            if( _listAdapter != null){
                _listAdapter.notifyDataSetChanged();
            }else{
                _listAdapter = new QuestionListAdapter(this, R.layout.list_question_row, ApplicationContext.getCurrentLessonQuestions().QuestionList);
                _questionList.setAdapter(_listAdapter);
            }

            checkOverlay();
        }

        // Subscribes on every resume, pairing with the destroy in onPause, so events are handled
        // only while the screen is in the foreground.
        registerForPubnub();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ApplicationContext.clearQuestionList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, simply finishes this screen.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds a row's views in the row's tag so a recycled row skips the findViewById calls.
     */
    static class QuestionItemViewHolder {
        int mPosition;
        TextView textQuestionBody;
        TextView textQuestionLikes;
        TextView textQuestionResponses;
        TextView textQuestionDate;
        ImageView imgQuestionLike;
    }

    /**
     * Draws rows from the list passed in, which is the shared question list; questionList keeps
     * that reference for getView.
     */
    private class QuestionListAdapter extends ArrayAdapter<QuestionResult> {
        private SimpleDateFormat formatter;

        final List<QuestionResult> questionList;

        public QuestionListAdapter(Context context, int textViewResourceId, List<QuestionResult> objects) {
            super(context, textViewResourceId, objects);

            // Parses createdAt as GMT with millisecond precision; the display format in getView
            // uses the device's default zone, so shown times are converted to local time.
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

            questionList = objects;
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        @Override
        public View getView(final int mPosition, View convertView, ViewGroup parent) {
            final QuestionResult currentQuestion = questionList.get(mPosition);
            QuestionItemViewHolder vh;

            // A new row is inflated only when no recycled view is given; otherwise its holder is
            // read back from the tag set here.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_question_row, parent, false);

                vh = new QuestionItemViewHolder();
                vh.textQuestionBody = (TextView) convertView.findViewById(R.id.list_question_body);
                vh.textQuestionDate = (TextView) convertView.findViewById(R.id.list_question_date);
                vh.textQuestionLikes = (TextView) convertView.findViewById(R.id.list_question_txt_like);
                vh.textQuestionResponses = (TextView) convertView.findViewById(R.id.list_question_txt_responses);
                vh.imgQuestionLike = (ImageView) convertView.findViewById(R.id.list_question_btn_like);

                convertView.setTag(vh);
            } else {
                vh = (QuestionItemViewHolder) convertView.getTag();
            }

            vh.mPosition = mPosition;

            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
            vh.textQuestionBody.setText(currentQuestion.question.body);
            vh.textQuestionLikes.setText(currentQuestion.question.likeCount.toString());
            vh.textQuestionResponses.setText(currentQuestion.question.responseCount.toString());

            // A question with no user receipt is drawn as not liked, the same as one whose receipt
            // has liked false.
            if (currentQuestion.userReceipt != null) {
                if (currentQuestion.userReceipt.liked)
                    vh.imgQuestionLike.setImageResource(R.drawable.ic_thumb_up_blue_18dp);
                else
                    vh.imgQuestionLike.setImageResource(R.drawable.ic_thumb_up_black_18dp);
            } else{
                vh.imgQuestionLike.setImageResource(R.drawable.ic_thumb_up_black_18dp);
            }


            // OnClick for like button, will send a request to set the like and update the UI
            vh.imgQuestionLike.setOnClickListener(new View.OnClickListener() {
                // The listener is set again on each getView, so a recycled row's button always
                // acts on the question that row now shows.
                @Override
                public void onClick(View v) {
                    Analytics.sendAnalyticData("interaction", "Button_Click", "like_question");

                    if (currentQuestion.userReceipt != null) {
                        boolean liked = currentQuestion.userReceipt.liked;

                        // The request carries the flipped value and the local flag flips at once.
                        // Example: liked true sends false, sets liked to false, and the redraw
                        // shows the black icon.
                        ApplicationContext.submitRunnableTask(new SetQuestionLikeState(_appActivity, currentQuestion.question.id, !liked, likedQuestionHandler));

                        currentQuestion.userReceipt.liked = !liked;
                    } else {
                        // With no receipt yet the first tap always likes: the request sends true
                        // and a new UserReceipt is made with liked true.
                        ApplicationContext.submitRunnableTask(new SetQuestionLikeState(_appActivity, currentQuestion.question.id, true, likedQuestionHandler));

                        currentQuestion.userReceipt = new UserReceipt();
                        currentQuestion.userReceipt.liked = true;
                    }
                    // Redraws the row, so its icon shows the new state.
                    notifyDataSetChanged();
                }
            });

            // If createdAt cannot be parsed, date keeps this value, the current time, so the row
            // shows now instead of failing.
            Date date = new Date();

            try {
                date = formatter.parse(currentQuestion.question.createdAt);
            } catch (ParseException exc) {}

            vh.textQuestionDate.setText(dateFormatter.format(date));

            return convertView;
        }
    }

    /**
     * Only message events are acted on; status is logged, and the other event kinds are received
     * and ignored.
     */
    private class pubnubCallback extends SubscribeCallback {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            ApplicationContext.ApiLogger.logString("status : Status on channel " + status.toString());
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // The payload is a JSON string element, and its text is parsed again by Gson in
            // handlePubnubEvent, on the UI thread, where the shared question list is changed.
            final String jsonString = message.getMessage().getAsString();
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    handlePubnubEvent(jsonString);
                }
            });
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {

        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult signal) {

        }

        @Override
        public void uuid(PubNub pubnub, PNUUIDMetadataResult uuid) {

        }

        @Override
        public void channel(PubNub pubnub, PNChannelMetadataResult channel) {

        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult membership) {

        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {

        }

        @Override
        public void file(PubNub pubnub, PNFileEventResult file) {

        }
    }
}
