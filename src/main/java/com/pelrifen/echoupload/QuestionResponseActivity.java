/*
 * Shows one question with its responses, and lets the user like, edit or delete them or add a new
 * response. Each load is a background task submitted through ApplicationContext. Its result comes
 * back as a Message to one of the Handler fields, which updates the views and the shared lesson
 * question list. The screen reloads and subscribes to PubNub section channels in onResume, and
 * drops the subscription in onPause. Incoming PubNub events either change the shared question list
 * or start a new load. currentResultSet holds the last loaded data, and the click listeners read
 * it.
 */
package com.pelrifen.echoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.ResponseResult;
import com.pelrifen.alplib.models.UserReceipt;
import com.pelrifen.echoupload.model.PubNubClassModel;
import com.pelrifen.echoupload.model.QuestionWithResponses;
import com.pelrifen.echoupload.networking.alp.DeleteQuestionForLesson;
import com.pelrifen.echoupload.networking.alp.DeleteResponseForQuestion;
import com.pelrifen.echoupload.networking.alp.GetQuestionForId;
import com.pelrifen.echoupload.networking.alp.GetQuestionWithResponses;
import com.pelrifen.echoupload.networking.alp.SetQuestionLikeState;
import com.pelrifen.echoupload.networking.alp.SetResponseLikeState;
import com.pelrifen.echoupload.utils.Analytics;
import com.pelrifen.echoupload.utils.DialogConfirm;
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

/**
 * The screen is keyed by three intent extras: sectionId, lessonId and questionId. Handler fields
 * created at construction bind to the main looper, so every result callback below runs on the UI
 * thread.
 */
public class QuestionResponseActivity extends AppCompatActivity {
    private SwipeRefreshLayout _swypeRefreshLayout;
    private LinearLayout _overlayLayout;
    private ListView _responseList;
    private ImageView _questionLikeButton;
    /**
     * Created again on each registerForPubnub call and destroyed in onPause. It stays null when
     * the user has no PubNub auth key.
     */
    private PubNub _pubnub;

    /**
     * Both items are found in onCreateOptionsMenu and start hidden. Only questionHandler makes
     * them visible, depending on who is viewing.
     */
    private MenuItem _menuEditQuestion;
    private MenuItem _menuDeleteQuestion;

    private String _sectionId;
    private String _lessonId;
    private String _questionId;
    private Context _appContext;
    private Activity _appActivity;

    private TextView _questionText;
    private TextView _questionAuthor;
    private TextView _questionDate;
    private TextView _questionLikes;
    private TextView _questionResponses;

    /**
     * Last result from GetQuestionWithResponses. It is null until questionHandler first runs. Its
     * responses list is also the backing list of the current ResponseListAdapter, so list clicks
     * index into it by row position.
     */
    private QuestionWithResponses currentResultSet;

    /**
     * Parses server createdAt strings of the form year-month-day 'T' hours:minutes:seconds.millis.
     * The pattern has no zone field, so onCreate sets it to GMT before any load can run.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");


    /**
     * Receives the QuestionWithResponses produced by GetQuestionWithResponses, started from
     * updateQuestion. It fills the question header, sets menu visibility and the like button,
     * rebuilds the response list, and then stops the refresh spinner that updateQuestion started.
     */
    final private  android.os.Handler questionHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            currentResultSet = (QuestionWithResponses)message.obj;
            _questionText.setText(currentResultSet.questionData.question.body);

            // The author label has four outcomes. A named question shows the prefix plus first and
            // last name, or the anonymous label if the last name is null. An anonymous question
            // shows instructors the anonymous label with the real name in parentheses, and shows
            // everyone else the label alone.
            if (!currentResultSet.questionData.question.anonymous) {
                if (currentResultSet.questionData.question.authorLastName != null) {
                    _questionAuthor.setText(getString(R.string.activity_response_by) + currentResultSet.questionData.question.authorFirstName + " " + currentResultSet.questionData.question.authorLastName);
                } else {
                    _questionAuthor.setText(getString(R.string.activity_response_by_anonymous));
                }
            } else {
                if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                    if (currentResultSet.questionData.question.authorLastName != null) {
                        _questionAuthor.setText(getString(R.string.activity_response_by_anonymouse_response) + " (" + currentResultSet.questionData.question.authorFirstName + " " + currentResultSet.questionData.question.authorLastName + ")");
                    } else {
                        _questionAuthor.setText(getString(R.string.activity_response_by_anonymous));
                    }
                } else {
                    _questionAuthor.setText(getString(R.string.activity_response_by_anonymouse_response));
                }
            }

            _questionLikes.setText(currentResultSet.questionData.question.likeCount.toString());
            _questionResponses.setText(currentResultSet.questionData.question.responseCount.toString());

            // If the timestamp fails to parse, the exception is swallowed and date keeps its
            // initial value, so the header then shows the current time.
            Date date = new Date();
            try {
                date = formatter.parse(currentResultSet.questionData.question.createdAt);
            } catch (ParseException e) {

            }
            Locale locale = Locale.getDefault();
            // This local formatter hides the GMT field of the same name. It renders in the device
            // locale and default time zone, e.g. month name, day, year and 12-hour time with an
            // AM/PM marker.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:mm a", locale);
            _questionDate.setText(formatter.format(date));

            // The question's author gets both edit and delete. An instructor who is not the author
            // gets only delete. The handler only ever sets the items visible, so once shown they
            // stay shown until the menu is inflated again.
            if (currentResultSet.questionData.question.authorId.equals(ApplicationContext.AlpInstitutionUserId)) {
                _menuEditQuestion.setVisible(true);
                _menuDeleteQuestion.setVisible(true);
            } else if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                _menuDeleteQuestion.setVisible(true);
            }

            // A missing receipt means the user has never liked the question, so it is drawn the
            // same as a receipt with liked false.
            if (currentResultSet.questionData.userReceipt != null) {
                if (currentResultSet.questionData.userReceipt.liked) {
                    _questionLikeButton.setImageResource(R.drawable.ic_thumb_up_blue_18dp);
                } else {
                    _questionLikeButton.setImageResource(R.drawable.ic_thumb_up_white_18dp);
                }
            } else {
                _questionLikeButton.setImageResource(R.drawable.ic_thumb_up_white_18dp);
            }

            // The like is applied to the local model and icon at once, without waiting for the
            // server. The request sends the new state: the opposite of the current flag, or true
            // when no receipt exists yet. likedQuestionHandler only reports failure, and the local
            // flag keeps the value set here. The displayed like count is not changed here; it
            // comes from the next load.
            _questionLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Analytics.sendAnalyticData("interaction", "Button_Click", "like_question");
                    if (currentResultSet.questionData.userReceipt != null) {
                        boolean isLiking = !currentResultSet.questionData.userReceipt.liked;

                        ApplicationContext.submitRunnableTask(new SetQuestionLikeState(_appActivity, currentResultSet.questionData.question.id, isLiking, likedQuestionHandler));
                        currentResultSet.questionData.userReceipt.liked = isLiking;
                    } else {
                        ApplicationContext.submitRunnableTask(new SetQuestionLikeState(_appActivity, currentResultSet.questionData.question.id, true, likedQuestionHandler));
                        // A receipt is created locally so that the next tap reads it and toggles
                        // back to unlike.
                        currentResultSet.questionData.userReceipt = new UserReceipt();
                        currentResultSet.questionData.userReceipt.liked = true;
                    }
                    _questionLikeButton.setImageResource(currentResultSet.questionData.userReceipt.liked ? R.drawable.ic_thumb_up_blue_18dp : R.drawable.ic_thumb_up_white_18dp);
                }
            });

            // A new adapter is built on every load rather than updating the old one, so the list
            // always reflects the newest currentResultSet.
            ResponseListAdapter responseAdapter = new ResponseListAdapter(QuestionResponseActivity.this, R.layout.list_response_row, currentResultSet.responses);
            _responseList.setAdapter(responseAdapter);

            // The overlay is shown only when the question has zero responses.
            if (currentResultSet.responses.size() > 0) {
                _overlayLayout.setVisibility(View.GONE);
            } else {
                _overlayLayout.setVisibility(View.VISIBLE);
            }

            _swypeRefreshLayout.setRefreshing(false);
            return true;
        }
    });


    /**
     * A null result from SetQuestionLikeState is treated as failure and only shows a toast. Any
     * non-null result is ignored.
     */
    final private  android.os.Handler likedQuestionHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object returnValue = message.obj;
            if (returnValue == null) {
                Toast.makeText(_appContext, R.string.activity_question_list_failed_to_like, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });

    /**
     * Same contract as likedQuestionHandler, but for response likes from SetResponseLikeState.
     */
    final private  android.os.Handler likedResponseHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object returnValue = message.obj;
            if (returnValue == null) {
                Toast.makeText(_appContext, R.string.activity_question_list_failed_to_like, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });

    /**
     * Fed by GetQuestionForId after a questionCreated event. The fetched question is inserted at
     * index 0 of the shared lesson list, so the newest question is first. A null result is
     * dropped.
     */
    final private  android.os.Handler newQuestionHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            QuestionResult newQuestion = (QuestionResult)message.obj;
            if (newQuestion != null) {
                ApplicationContext.getCurrentLessonQuestions().QuestionList.add(0, newQuestion);
            }
            return true;
        }
    });

    /**
     * Fed by GetQuestionForId after a questionEdited event. Every list entry with the same id is
     * replaced, because the loop does not stop at the first match. The screen reloads only when
     * the edited question is the one shown here.
     */
    final private  android.os.Handler editedQuestionHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            QuestionResult editedQuestion = (QuestionResult)message.obj;
            if (editedQuestion != null) {
                for (int i=0; i < ApplicationContext.getCurrentLessonQuestions().QuestionList.size(); i++) {
                    if (ApplicationContext.getCurrentLessonQuestions().QuestionList.get(i).question.id.equals(editedQuestion.question.id)) {
                        ApplicationContext.getCurrentLessonQuestions().QuestionList.set(i, editedQuestion);
                    }
                }
            }

            if (editedQuestion != null && editedQuestion.question.id.equals(_questionId)) {
                updateQuestion();
            }
            return true;
        }
    });


    /**
     * A null result from DeleteResponseForQuestion shows an error dialog. On success nothing
     * happens here, and the response list is not reloaded by this handler.
     */
    final private  android.os.Handler deleteResponseHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object returnValue = message.obj;
            if (returnValue == null) {
                AlertDialog.Builder deleteError = DialogConfirm.create(QuestionResponseActivity.this, getString(R.string.activity_question_response_delete_failed));
                deleteError.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                DialogConfirm.showDialog(deleteError, false);
            }
            return true;
        }
    });

    /**
     * On success the shared question list is cleared and the screen closes. On failure the PubNub
     * subscription, dropped just before the delete was sent, is set up again and an error dialog
     * is shown.
     */
    final private  android.os.Handler deleteQuestionHandler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object returnValue = message.obj;
            if (returnValue != null) {
                     ApplicationContext.clearQuestionList();
                      finish();
            } else {
                registerForPubnub();
                AlertDialog.Builder deleteError = DialogConfirm.create(QuestionResponseActivity.this, getString(R.string.activity_question_delete_failed));
                deleteError.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                DialogConfirm.showDialog(deleteError, false);
            }
            return true;
        }
    });


    /**
     * Only wires views and listeners. The first load and the PubNub subscription happen in
     * onResume, which runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_response);

        Intent activityIntent = getIntent();
        _sectionId = activityIntent.getStringExtra("sectionId");
        _lessonId = activityIntent.getStringExtra("lessonId");
        _questionId = activityIntent.getStringExtra("questionId");

      	// The application context is used for toasts. _appActivity is the activity itself and is
      	// passed to the network tasks.
      	_appContext = getApplicationContext();
        _appActivity = this;
        // Must run before any timestamp parsing, which first happens in questionHandler after
        // onResume starts a load.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.response_list_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.activity_response_title));

        _overlayLayout = (LinearLayout) findViewById(R.id.responseListNotificationLayout);

        _questionText = (TextView) findViewById(R.id.response_list_question_txt);
        _questionAuthor = (TextView) findViewById(R.id.response_list_question_owner);
        _questionDate = (TextView) findViewById(R.id.response_list_question_date);
        _questionLikes = (TextView) findViewById(R.id.response_list_txt_like);
        _questionResponses = (TextView) findViewById(R.id.response_list_txt_responses);
        _questionLikeButton = (ImageView) findViewById(R.id.response_list_btn_like);

        _swypeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.responseListRefresh);
        // A pull-to-refresh triggers the same full reload as onResume. questionHandler later turns
        // the spinner off.
        _swypeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        updateQuestion();
                    }
                }
        );

        _responseList = (ListView) findViewById(R.id.response_list);
        // The popup depends on who is viewing. The response's author gets edit and delete. An
        // instructor who is not the author gets delete only, with the edit item hidden. Anyone
        // else gets no popup. The row position indexes directly into currentResultSet.responses,
        // the list behind the adapter.
        _responseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View myView, int myItemInt, long id) {
                final ResponseResult current = currentResultSet.responses.get(myItemInt);
                if (current.response.authorId.equals(ApplicationContext.AlpInstitutionUserId)) {
                    PopupMenu popup = new  PopupMenu(QuestionResponseActivity.this, myView, Gravity.RIGHT);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.response_popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_response_popup_edit:
                                    // For editing, the whole ResponseResult is serialized with
                                    // Gson and passed with its id. No questionId extra is sent,
                                    // unlike the add-response path.
                                    Gson details = new Gson();
                                    String responseDetails = details.toJson(current);
                                    Intent responseIntent = new Intent(QuestionResponseActivity.this, CreateResponseActivity.class);
                                    responseIntent.putExtra("sectionId", _sectionId);
                                    responseIntent.putExtra("responseId", current.response.id);
                                    responseIntent.putExtra("responseDetails", responseDetails);
                                    startActivity(responseIntent);
                                    return true;
                                case R.id.menu_response_popup_delete:
                                    deleteResponse(current.response.id);
                                    return true;
                                default:
                                    return true;
                            }
                        }
                    });

                    popup.show();
                } else {
                    if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                        PopupMenu popup = new  PopupMenu(QuestionResponseActivity.this, myView, Gravity.RIGHT);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.response_popup_menu, popup.getMenu());
                        popup.getMenu().findItem(R.id.menu_response_popup_edit).setVisible(false);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_response_popup_delete:
                                        deleteResponse(current.response.id);
                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        });

                        popup.show();
                    }
                }
            }
        });

        // A new response is created by passing the questionId. This screen reloads in onResume
        // when the user comes back.
        FloatingActionButton addResponseBtn = (FloatingActionButton)findViewById(R.id.responseListAddFAB);
        addResponseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent responseIntent = new Intent(QuestionResponseActivity.this, CreateResponseActivity.class);
                responseIntent.putExtra("sectionId", _sectionId);
                responseIntent.putExtra("questionId", _questionId);
                startActivity(responseIntent);
            }
        });
    }


    /**
     * Asks for confirmation before sending the delete. Only the positive button records the
     * analytics event and submits DeleteResponseForQuestion, whose result goes to
     * deleteResponseHandler.
     */
    private void deleteResponse(final String responseId) {
        AlertDialog.Builder deleteResponse = DialogConfirm.create(QuestionResponseActivity.this, getString(R.string.activity_question_response_delete_confirmation));

        deleteResponse.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                Analytics.sendAnalyticData("interaction", "Button_Click", "delete_response");
                ApplicationContext.submitRunnableTask(new DeleteResponseForQuestion(_appActivity, responseId, deleteResponseHandler));
            }
        });

        deleteResponse.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        DialogConfirm.showDialog(deleteResponse, false);
    }

    /**
     * Renders one response per row using the view-holder pattern. The list it is given is the same
     * object as currentResultSet.responses, not a copy made here. Like taps change the
     * ResponseResult objects in that list directly.
     */
    private class ResponseListAdapter extends ArrayAdapter<ResponseResult> {
        final List<ResponseResult> responseList;
        /**
         * Per-adapter GMT parser for response createdAt values. The constructor sets the zone, as
         * onCreate does for the activity's formatter.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        public ResponseListAdapter (Context context, int layoutId, List<ResponseResult> responses) {
            super(context, layoutId, responses);
            responseList = responses;
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            ResponseItemViewHolder itemHolder = null;


            final ResponseResult currentResponse = responseList.get(position);

            // A new row is inflated only when there is no view to reuse. Its child views are
            // cached in a ResponseItemViewHolder kept as the row's tag. A recycled row gets its
            // holder back from the tag, and every field below is set again so nothing from the
            // previous position remains.
            if(row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.list_response_row, parent, false);

                itemHolder = new ResponseItemViewHolder();
                itemHolder.textResponseBody = (TextView)row.findViewById(R.id.list_response_body);
                itemHolder.textResponseDate = (TextView)row.findViewById(R.id.list_response_date);
                itemHolder.textResponseAuthor = (TextView)row.findViewById(R.id.list_response_owner);
                itemHolder.textResponseLikes = (TextView)row.findViewById(R.id.response_list_txt_like);
                itemHolder.btnResponseLike = (ImageView)row.findViewById(R.id.response_list_btn_like);
                row.setTag(itemHolder);
            } else {
                itemHolder = (ResponseItemViewHolder)row.getTag();
            }

            itemHolder.mPosition = position;
            itemHolder.textResponseBody.setText(currentResponse.response.body);
            // A named response needs both first and last name, or it falls back to the anonymous
            // label. Anonymous responses follow the same instructor-only name reveal as the
            // question header.
            if (!currentResponse.response.anonymous) {
                if ((currentResponse.response.authorFirstName != null) && (currentResponse.response.authorLastName != null)) {
                    itemHolder.textResponseAuthor.setText(getString(R.string.activity_response_by_response) + currentResponse.response.authorFirstName + " " + currentResponse.response.authorLastName);
                } else {
                    itemHolder.textResponseAuthor.setText(getString(R.string.activity_response_by_anonymouse_response));
                }
            }
            else {
                if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                    if (currentResponse.response.authorLastName != null) {
                        itemHolder.textResponseAuthor.setText(getString(R.string.activity_response_by_anonymouse_response) + " (" + currentResponse.response.authorFirstName + " " + currentResponse.response.authorLastName + ")");
                    } else {
                        itemHolder.textResponseAuthor.setText(getString(R.string.activity_response_by_anonymouse_response));
                    }
                } else {
                    itemHolder.textResponseAuthor.setText(getString(R.string.activity_response_by_anonymouse_response));
                }
            }

            itemHolder.textResponseLikes.setText(currentResponse.response.likeCount.toString());
            Date date = new Date();
            try {
                // If parsing fails, the error is swallowed and the current time is shown, as in
                // questionHandler.
                date = formatter.parse(currentResponse.response.createdAt);
            } catch (ParseException e) {

            }

            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
            itemHolder.textResponseDate.setText(sdf.format(date));

            // Response like icons use black, not white, for the unliked state. The header uses
            // white.
            if (currentResponse.userReceipt != null) {
                if (currentResponse.userReceipt.liked) {
                    itemHolder.btnResponseLike.setImageResource(R.drawable.ic_thumb_up_blue_18dp);
                } else {
                    itemHolder.btnResponseLike.setImageResource(R.drawable.ic_thumb_up_black_18dp);
                }
            } else {
                itemHolder.btnResponseLike.setImageResource(R.drawable.ic_thumb_up_black_18dp);
            }

            // The listener is replaced on every bind, so a recycled row's button always acts on
            // this position's response. It toggles optimistically, like the question like, and
            // redraws only the tapped ImageView rather than refreshing the whole list.
            itemHolder.btnResponseLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendAnalyticData("interaction", "Button_Click", "like_response");
                    if (currentResponse.userReceipt != null) {
                        boolean isLiking = !currentResponse.userReceipt.liked;

                        ApplicationContext.submitRunnableTask(new SetResponseLikeState(_appActivity, currentResponse.response.id, isLiking, likedResponseHandler));

                        currentResponse.userReceipt.liked = isLiking;
                    } else {
                        ApplicationContext.submitRunnableTask(new SetResponseLikeState(_appActivity, currentResponse.response.id, true, likedResponseHandler));

                        currentResponse.userReceipt = new UserReceipt();
                        currentResponse.userReceipt.liked = true;
                    }
                    ((ImageView) v).setImageResource(currentResponse.userReceipt.liked ? R.drawable.ic_thumb_up_blue_18dp : R.drawable.ic_thumb_up_black_18dp);
                }
            });

            return row;
        }
    }

    /**
     * Caches the child views of one response row so getView can skip findViewById on reused rows.
     */
    static class ResponseItemViewHolder {
        TextView textResponseBody;
        TextView textResponseDate;
        TextView textResponseAuthor;
        TextView textResponseLikes;
        ImageView btnResponseLike;

        int mPosition;
    }

    /**
     * Shows the spinner, then loads the question and its responses in the background. The result
     * arrives in questionHandler, which replaces currentResultSet and hides the spinner again.
     * Because it touches a view, it must be called on the UI thread.
     */
    private void updateQuestion() {
        _swypeRefreshLayout.setRefreshing(true);
        ApplicationContext.submitRunnableTask(new GetQuestionWithResponses(_appActivity, _questionId, questionHandler));
    }

    /**
     * Does nothing when the user has no PubNub auth key. Otherwise it builds a client that uses
     * the user id, the institution's subscribe and publish keys, secure transport and the legacy
     * crypto module with the institution cipher. Instructors subscribe to
     * sectionInstructor-<sectionId> as well as section-<sectionId>. Everyone else gets only the
     * section channel. A PubNubException is logged and leaves no subscription.
     */
    private void registerForPubnub() {
        if (ApplicationContext.AlpInstitutionUserPubNubKey != null) {
            try {
                PNConfiguration.Builder pnConfig = PNConfiguration.builder(new UserId(ApplicationContext.AlpInstitutionUserId), ApplicationContext.AlpInstitutionPubNubSubscriber);
                pnConfig.publishKey(ApplicationContext.AlpInstitutionPubNubPublisher);
                pnConfig.authKey(ApplicationContext.AlpInstitutionUserPubNubKey);
                pnConfig.secure(true);
                pnConfig.cryptoModule(CryptoModule.createLegacyCryptoModule(ApplicationContext.AlpInstitutionPubNubCipher, false));
                // A client left from before a failed delete is destroyed first.
                if (_pubnub != null) {
                    _pubnub.destroy();
                }
                _pubnub = PubNub.create(pnConfig.build());
                _pubnub.addListener(new pubnubCallback());
                List<String> lessonChannel = new ArrayList<>();
                if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                    lessonChannel.add("sectionInstructor-" + _sectionId);
                }
                lessonChannel.add("section-" + _sectionId);
                _pubnub.subscribe().channels(lessonChannel).execute();
            }
            catch (PubNubException e) {
                ApplicationContext.ApiLogger.logString("Error initializing pubnub " + e.getMessage());
            }
        }
    }

    /**
     * Only status and message callbacks do anything. Status changes are logged, and each message
     * is handed to handlePubnubEvent on the UI thread. The presence, signal, metadata, membership,
     * action and file callbacks are left empty.
     */
    private class pubnubCallback extends SubscribeCallback {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            ApplicationContext.ApiLogger.logString("status : Status on channel " + status.toString());
        }
        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // The message body is read as a JSON string, and its text is parsed again as
            // PubNubClassModel, on the UI thread, where the shared question list is changed.
            final String json = message.getMessage().getAsString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePubnubEvent(json);
                }
            });
        }
        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {}
        @Override
        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

        }

        @Override
        public void uuid(PubNub pubnub, PNUUIDMetadataResult pnUUIDMetadataResult) {

        }

        @Override
        public void channel(PubNub pubnub, PNChannelMetadataResult pnChannelMetadataResult) {

        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult pnMembershipResult) {

        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult pnMessageActionResult) {

        }

        @Override
        public void file(PubNub pubnub, PNFileEventResult pnFileEventResult) {

        }
    }

    /**
     * Decodes one event, then acts on the first eventType branch whose name it contains, as a
     * substring. Created and edited events fetch that question, and their handlers update the
     * shared list. questionStatus copies the new counts into the first matching shared entry.
     * Status and response events reload only when they concern the question shown here.
     * questionDeleted removes the first matching shared entry and, for this question, shows a
     * dialog whose OK closes the screen. Any exception is logged and the event is dropped, for
     * example malformed JSON or a null eventType or questionId.
     */
    private void handlePubnubEvent(String pubnubMessage) {
        try {
            Gson gsonRequest = new Gson();
            PubNubClassModel pubnubData = gsonRequest.fromJson(pubnubMessage, PubNubClassModel.class);
            ArrayList<QuestionResult> allQuestions = ApplicationContext.getCurrentLessonQuestions().QuestionList;

            if (pubnubData.eventType.contains("questionCreated")) {
                ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubnubData.questionId, newQuestionHandler));
            } else if (pubnubData.eventType.contains("questionEdited")) {
                ApplicationContext.submitRunnableTask(new GetQuestionForId(_appActivity, pubnubData.questionId, editedQuestionHandler));
            } else if (pubnubData.eventType.contains("questionStatus")) {
                for (QuestionResult q : allQuestions) {
                    if (q.question.id.equals(pubnubData.questionId)) {
                        q.question.responseCount = pubnubData.responseCount;
                        q.question.likeCount = pubnubData.likeCount;
                        break;
                    }
                }
                if (pubnubData.questionId.equals(_questionId)) {
                    // updateQuestion touches the refresh spinner, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateQuestion();
                    }});
                }
            } else if (pubnubData.eventType.contains("questionResponseStatus")) {
                if (pubnubData.questionId.equals(_questionId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateQuestion();
                    }});
                }
            } else if (pubnubData.eventType.contains("questionResponseEdited")) {
                if (pubnubData.questionId.equals(_questionId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateQuestion();
                    }});
                }
            } else if (pubnubData.eventType.contains("questionDeleted")) {
                for (int i = 0; i < allQuestions.size(); i++) {
                    if (allQuestions.get(i).question.id.equals(pubnubData.questionId)) {
                        allQuestions.remove(i);
                        break;
                    }
                }
                if (pubnubData.questionId.equals(_questionId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder deletedDialog = DialogConfirm.create(QuestionResponseActivity.this, getString(R.string.activity_response_question_deleted));

                            deletedDialog.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    finish();
                                }
                            });

                            DialogConfirm.showDialog(deletedDialog, false);
                        }
                    });
                }
            }
        } catch (Exception e)  {
            ApplicationContext.ApiLogger.logString("successCallback: Error Parsing Json - " + e.getMessage());
        }
    }

    /**
     * Saves user data, then drops every channel and shuts the client down. onResume builds a new
     * client, so the subscription exists only while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        /* Save user data */
        ApplicationContext.saveUserData();

        if (_pubnub != null) {
            _pubnub.unsubscribeAll();
            _pubnub.destroy();
        }
    }

    /**
     * Runs on every return to the screen, including after creating or editing a response or
     * question. It reloads the data so any change made elsewhere is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateQuestion();
        registerForPubnub();
    }

    /**
     * Both question actions start hidden. Their visibility is decided in questionHandler once the
     * author and the viewer's role are known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.response_menu, menu);

        _menuEditQuestion = menu.findItem(R.id.action_response_question_edit);
        _menuDeleteQuestion = menu.findItem(R.id.action_response_question_delete);
        _menuEditQuestion.setVisible(false);
        _menuDeleteQuestion.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_response_question_edit:
                Intent questionIntent = new Intent(QuestionResponseActivity.this, CreateQuestionActivity.class);
                questionIntent.putExtra("lessonId", _lessonId);
                questionIntent.putExtra("sectionId", _sectionId);
                questionIntent.putExtra("questionId", _questionId);
                startActivity(questionIntent);
                return true;

            // After confirmation, this unsubscribes from all channels before sending the delete,
            // so the questionDeleted event this delete may cause is not handled here. The
            // deleted-question dialog would otherwise appear. deleteQuestionHandler subscribes
            // again if the delete fails.
            case R.id.action_response_question_delete:
                AlertDialog.Builder deleteQuestion = DialogConfirm.create(QuestionResponseActivity.this, getString(R.string.activity_question_delete_confirmation));

                deleteQuestion.setPositiveButton(getString(R.string.generic_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (_pubnub != null) {
                            _pubnub.unsubscribeAll();
                        }

                        Analytics.sendAnalyticData("interaction", "Button_Click", "delete_question");
                        ApplicationContext.submitRunnableTask(new DeleteQuestionForLesson(_appActivity, _questionId, deleteQuestionHandler));
                    }
                });

                deleteQuestion.setNegativeButton(R.string.generic_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                DialogConfirm.showDialog(deleteQuestion, false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
