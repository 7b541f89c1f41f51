/*
 * Shows the shared upload queue, ApplicationContext.UploadList, as a live list of rows. loadData
 * binds UploadListAdapter directly to that shared list. onResume starts a RefreshThread that posts
 * to refreshHandler, which asks the adapter to redraw, so each row follows its FileUpload's
 * transfer state and percentage; onStop shuts the refresher down. Tapping a row opens a cancel,
 * resume or error dialog, depending on the upload's current state, and those dialogs act on the
 * FileUpload itself. getView turns each TransferState into a small state code, and
 * setListItemState uses that code to set row visibility and background colour.
 */
package com.pelrifen.echoupload;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.pelrifen.echoupload.networking.amazon.FileUpload;
import com.pelrifen.echoupload.utils.RefreshThread;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Activity that shows the progress of the media uploads.
 */
public class UploadMediaActivity extends AppCompatActivity {
    private final String TAG = UploadMediaActivity.class.getSimpleName();
    /**
     * loadData replaces this with the shared ApplicationContext.UploadList, so the click listener
     * and the adapter read the same list object that the shared queue holds.
     */
    private ArrayList<FileUpload> _uploadList = new ArrayList<>();
    private UploadListAdapter _uploadListAdapter;
    private LinearLayout _overlayLayout;
    private ListView _uploadSelectList;
    private ApplicationContext _myGlobalContext;
    private Button _uploadAnother;
    /**
     * A new refresher is created and submitted in each onResume, and shut down in onStop.
     */
    private RefreshThread uiRefresher;

    /**
     * Built during activity construction on the main thread, so notifyDataSetChanged runs where
     * views may be touched. Each message, whatever it carries, makes the ListView call getView
     * again for the visible rows.
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            _uploadListAdapter.notifyDataSetChanged();
            return true;
        }
    });

    /**
     * Initialize the activity, called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_media);

        _myGlobalContext = (ApplicationContext) getApplicationContext();

        Toolbar toolbar = findViewById(R.id.uploadMediaToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FloatingActionButton fab = findViewById(R.id.uploadAnotherFAB);
        // Opens the video picker and finishes this screen, so this screen is not kept underneath
        // it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UploadMediaActivity.this, SelectVideoActivity.class);
                startActivity(intent);
                finish();
            }
        });

        _overlayLayout = findViewById(R.id.uploadingNotificationLayout);

        _uploadSelectList = findViewById(R.id.uploadingList);
        _uploadSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped position indexes _uploadList directly, because the adapter is backed
                // by that same list.
                FileUpload item = _uploadList.get(position);
                // Only three states react to a tap: in progress opens the cancel dialog, paused
                // opens the resume dialog, and failed opens the error dialog. Every other state,
                // including waiting, completed, canceled and null, is only logged.
                if (item.getCurrentTransferState() == TransferState.IN_PROGRESS) {
                    showCancelDialog(item);
                } else if (item.getCurrentTransferState() == TransferState.PAUSED) {
                    showResumeDialog(item);
                } else if (item.getCurrentTransferState() == TransferState.FAILED) {
                    showErrorDialog(item);
                } else {
                    ApplicationContext.ApiLogger.logString("Unable to cancel item yet: " + item.getCurrentTransferState());
                }
            }
        });

        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // User data is saved each time the activity pauses, including when it is left for another
        // screen.
        ApplicationContext.saveUserData();
    }

    /**
     * Confirming calls cancelUpload on the tapped FileUpload, and declining just closes the
     * dialog. The row shows the new state on a later refresh tick, once the transfer reports it.
     */
    private void showCancelDialog(final FileUpload item) {
        // Create our alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.upload_media_question_title_cancel));
        alert.setMessage(getString(R.string.upload_media_question_body_cancel));
        alert.setPositiveButton(getString(R.string.upload_media_generic_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                item.cancelUpload();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.upload_media_generic_decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Confirming calls resumeUpload on the paused FileUpload, and declining just closes the
     * dialog. The row changes only when the refresher next redraws the list.
     */
    private void showResumeDialog(final FileUpload item) {
        // Create our alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.upload_media_question_title_resume));
        alert.setMessage(getString(R.string.upload_media_question_body_resume));
        alert.setPositiveButton(getString(R.string.upload_media_generic_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.resumeUpload();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(R.string.upload_media_generic_decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void showErrorDialog(final FileUpload item) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.upload_media_error_dialog_title));
        // The upload's current message is appended directly after the fixed error text, so the
        // dialog shows the fixed text followed by whatever FileUpload last recorded.
        dialog.setMessage(getString(R.string.upload_media_error_dialog_message) + item.getCurrentMessage());
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.upload_media_generic_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Loads all the data that will be used in this activity.
     */
    private void loadData() {
        // The list is assigned, not copied, so items added to ApplicationContext.UploadList
        // elsewhere appear here on the next redraw.
        _uploadList = ApplicationContext.UploadList;
        _uploadListAdapter = new UploadListAdapter(this, R.layout.list_upload_row, _uploadList);
        _uploadSelectList.setAdapter(_uploadListAdapter);

        // The empty-queue overlay is decided only here, at load time. Refresh ticks only notify
        // the adapter, so the overlay does not change while the screen stays open.
        if (_uploadList.size() > 0) {
            _overlayLayout.setVisibility(View.GONE);
        } else {
            _overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // This stops the periodic redraws while the screen is hidden; onResume starts a fresh
        // refresher.
        uiRefresher.shutdown();
    }

    /**
     * Called when the activity is resumed after a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The refresher is given refreshHandler, whose messages trigger the list redraw. One
        // left from a pause without a stop is shut down first.
        if (uiRefresher != null)
            uiRefresher.shutdown();
        uiRefresher = new RefreshThread(refreshHandler, 1000L);
        ApplicationContext.submitRunnableTask(uiRefresher);
    }

    /**
     * this event will enable the back
     * function to the button on press
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this screen, instead of simply popping
                // the back stack.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items, only the up
        // button enabled in onCreate.
        return true;
    }

    /**
     * Adapter for presenting the upload list.
     */
    private class UploadListAdapter extends ArrayAdapter<FileUpload> {
        /**
         * The same list is given to ArrayAdapter, so getCount and getView see the same items.
         */
        final ArrayList<FileUpload> uploadList;

        public UploadListAdapter(Context context, int textViewResourceId, ArrayList<FileUpload> uploadList) {
            super(context, textViewResourceId, uploadList);
            this.uploadList = uploadList;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            View rowView = itemView; // reused views
            ListItemViewHolder listItemViewHolder;
            final FileUpload fileUpload = uploadList.get(position);
            int currentState;

            // A new row inflates the layout once and caches its child views in a
            // ListItemViewHolder stored as the view's tag. A recycled row reads its holder back
            // from the tag, so findViewById runs only for new rows.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_upload_row, parent, false);
                listItemViewHolder = new ListItemViewHolder();

                // Starting at code 0 means that a new row whose upload is still preparing skips
                // the switch in setListItemState and keeps the visibility set in the inflated
                // layout.
                listItemViewHolder.currentState = 0;
                listItemViewHolder.mainLayout = rowView.findViewById(R.id.listUploadMainLayout);
                listItemViewHolder.txtFilename = rowView.findViewById(R.id.listUploadFilename);
                listItemViewHolder.txtStatus = rowView.findViewById(R.id.listUploadStatusText);
                listItemViewHolder.progressBar = rowView.findViewById(R.id.listUploadProgressBar);
                listItemViewHolder.imgCancel = rowView.findViewById(R.id.listUploadCancelImage);
                listItemViewHolder.txtState = rowView.findViewById(R.id.listUploadState);

                // set the correct theme
                Drawable progressDrawable = _myGlobalContext.getResources().getDrawable(R.drawable.echo_progressbar, _myGlobalContext.getTheme());

                // Each new row gets the echo_progressbar drawable, loaded with the application
                // theme.
                listItemViewHolder.progressBar.setProgressDrawable(progressDrawable);

                rowView.setTag(listItemViewHolder);
            } else {
                listItemViewHolder = (ListItemViewHolder) rowView.getTag();
            }

            listItemViewHolder.mPosition = position;
            listItemViewHolder.txtFilename.setText(fileUpload.getFilename());
            listItemViewHolder.progressBar.setProgress(fileUpload.getUploadPercentage());

            // Maps transfer states to codes. WAITING, RESUMED_WAITING and WAITING_FOR_NETWORK give
            // 1; IN_PROGRESS gives 2; PAUSED and PENDING_PAUSE give 3; COMPLETED gives 4;
            // PENDING_CANCEL and CANCELED give 5; FAILED gives 6. Any other state, or no state at
            // all, gives 0. For example, a PENDING_PAUSE upload becomes 3, which shows the
            // progress bar and txtState.
            if (fileUpload.getCurrentTransferState() != null) {
                if (fileUpload.getCurrentTransferState() == TransferState.WAITING ||
                        fileUpload.getCurrentTransferState() == TransferState.RESUMED_WAITING) {
                    // waiting
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_waiting));
                    currentState = 1;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.WAITING_FOR_NETWORK) {
                    // waiting for network
                    listItemViewHolder.txtStatus.setText(getString(R.string.R_string_upload_media_activity_status_waiting_network));
                    currentState = 1;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.IN_PROGRESS) {
                    // uploading
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_uploading));
                    currentState = 2;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.PAUSED ||
                        fileUpload.getCurrentTransferState() == TransferState.PENDING_PAUSE) {
                    // paused
                    listItemViewHolder.txtState.setText(getString(R.string.upload_media_activity_status_paused));
                    // Paused rows write their text to txtState, because code 3 is the only layout
                    // that shows txtState and hides txtStatus.
                    currentState = 3;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.COMPLETED) {
                    // completed
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_complete));
                    currentState = 4;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.PENDING_CANCEL) {
                    // waiting to cancel
                    listItemViewHolder.txtStatus.setText(getString(R.string.R_string_upload_media_activity_status_cancel_pending));
                    currentState = 5;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.CANCELED) {
                    // cancelled
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_cancelled));
                    currentState = 5;
                    setListItemState(listItemViewHolder, currentState);
                } else if (fileUpload.getCurrentTransferState() == TransferState.FAILED) {
                    // something bad happened
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_failed));
                    currentState = 6;
                    setListItemState(listItemViewHolder, currentState);
                } else {
                    // unknown or something bad happened
                    listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_preparing));
                    currentState = 0;
                    setListItemState(listItemViewHolder, currentState);
                }
            } else {
                // preparing
                listItemViewHolder.txtStatus.setText(getString(R.string.upload_media_activity_status_preparing));
                currentState = 0;
                setListItemState(listItemViewHolder, currentState);
            }

            return rowView;
        }

        /**
         * Changes visibility and background only when the code differs from the one last applied
         * to this holder. For example, an uploading row stays at 2 on every refresh tick and is
         * left untouched. Moving from 2 to 4 hides the progress bar and cancel image, shows
         * txtStatus, and switches to the complete background. A recycled holder is safe to skip
         * when the code matches, because the layout depends only on the code.
         */
        private void setListItemState(ListItemViewHolder listItemViewHolder, int intCurrentState) {
            if (listItemViewHolder.currentState != intCurrentState) {
                switch (intCurrentState) {
                    case 0: // preparing
                        listItemViewHolder.progressBar.setVisibility(View.GONE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.VISIBLE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusNormal));
                        break;
                    case 1: // waiting
                        listItemViewHolder.progressBar.setVisibility(View.GONE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.VISIBLE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusNormal));
                        break;
                    case 2: // uploading
                        listItemViewHolder.progressBar.setVisibility(View.VISIBLE);
                        listItemViewHolder.imgCancel.setVisibility(View.VISIBLE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.GONE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusNormal));
                        break;
                    case 3: // paused
                        listItemViewHolder.progressBar.setVisibility(View.VISIBLE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.VISIBLE);
                        listItemViewHolder.txtStatus.setVisibility(View.GONE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusNormal));
                        break;
                    case 4: // completed
                        listItemViewHolder.progressBar.setVisibility(View.GONE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.VISIBLE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusComplete));
                        break;
                    case 5: // waiting to cancel or cancelled
                        listItemViewHolder.progressBar.setVisibility(View.GONE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.VISIBLE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusCancelled));
                        break;
                    case 6: // failed
                        listItemViewHolder.progressBar.setVisibility(View.GONE);
                        listItemViewHolder.imgCancel.setVisibility(View.GONE);
                        listItemViewHolder.txtState.setVisibility(View.GONE);
                        listItemViewHolder.txtStatus.setVisibility(View.VISIBLE);
                        listItemViewHolder.mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundStatusFailed));
                        break;
                    // getView never passes a code outside 0 to 6. An unknown code would leave the
                    // views as they are but still be stored as the holder's current code.
                    default:
                        break;
                }
                // The stored code is what the next call compares against, so it is updated only
                // after the switch has applied the layout.
                listItemViewHolder.currentState = intCurrentState;
            }
        }
    }

    /**
     * Holds the child views of one row together with currentState, the last code applied by
     * setListItemState. The holder moves with the row view when the ListView recycles it for
     * another upload.
     */
    static class ListItemViewHolder {
        TextView txtFilename;
        TextView txtStatus;
        LinearLayout mainLayout;
        ProgressBar progressBar;
        ImageView imgCancel;
        TextView txtState;
        int currentState;
        int mPosition;
    }
}
