/*
 * Uploads one media file to Amazon S3 through the AWS TransferUtility, using temporary session
 * credentials. The constructor derives the filename and lower-cased extension and builds a
 * region-bound S3 client. run() starts the transfer and attaches a TransferListener whose
 * callbacks write the progress, state and message fields that the getters expose. When S3 reports
 * completion, the listener builds a FileUploadResult and submits a PublishFile task. That task's
 * outcome returns through publishFileHandler, which only logs and sends analytics. The transfer id
 * and the cancel, pause and resume methods work only after run() has assigned the manager and
 * observer.
 */
package com.pelrifen.echoupload.networking.amazon;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelrifen.alplib.models.AmazonCredentials;
import com.pelrifen.alplib.utils.AmazonHelper;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.FileUploadResult;
import com.pelrifen.echoupload.networking.alp.PublishFile;
import com.pelrifen.echoupload.utils.Analytics;

import java.io.File;

public class FileUpload {

    // private members
    private final AmazonS3Client amazonClient;
    /**
     * Together with _uploadObserver, assigned only in run(); getAmazonTransferId, cancelUpload,
     * pauseUpload and resumeUpload dereference them, so run() must come first.
     */
    private       TransferUtility _uploadManager;
    private       TransferObserver _uploadObserver;
    private final AmazonCredentials _uploadCredentials;
    private final String _selectedContentType;
    /**
     * Null until the transfer completes, and set back to null on cancel or error, so a non-null
     * value means a finished upload.
     */
    private       FileUploadResult _uploadResult;
    private final File _mediaFile;
    private final String _sFilePath;
    private final ApplicationContext _myGlobalContext;

    // Properties
    private int _uploadPercentage;
    private long _uploadBytes;
    private long _totalBytes;
    private TransferState _currentTransferState;
    private String _currentMessage;
    private final String _sFilename;
    private final String _jobID;

    public String getEchoJobID()                       { return _jobID; }
    public int getAmazonTransferId()                   { return _uploadObserver.getId(); }
    public String getFilename()                        { return _sFilename; }
    public int getUploadPercentage()                   { return _uploadPercentage; }
    public long getUploadBytes()                       { return _uploadBytes; }
    public long getTotalBytes()                        { return _totalBytes; }
    public TransferState getCurrentTransferState()     { return _currentTransferState; }
    public String getCurrentMessage()                  { return _currentMessage; }
    public FileUploadResult getUploadResult()          { return _uploadResult; }

    /**
     * Bound to the looper of the thread that constructs this object, so PublishFile's reply is
     * handled there. A non-null String obj counts as a successful publish, and null as a failure.
     * Either way the only effects are a log line and an analytics event.
     */
    private final Handler publishFileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String returnMessage = (String)msg.obj;
            if (returnMessage != null) {
                Log.d("Uploader", "Publish complete: " + returnMessage);
                Analytics.sendAnalyticData("file_upload", "upload_success", _jobID);
            } else {
                Log.d("Uploader", "Publish Failed");
                Analytics.sendAnalyticData("system_error", "video_publish_failure", _jobID);
            }

            return true;
        }
    });

    public FileUpload(ApplicationContext applicationContext, AmazonCredentials credentials, String filePath, String jobID) {
        // Set Members
        this._myGlobalContext = applicationContext;
        this._uploadCredentials = credentials;
        this._sFilePath = filePath;
        this._mediaFile = new File(filePath);
        this._sFilename = this._mediaFile.getName();
        // Takes the text after the last dot and lower-cases it, e.g. "Lecture.MP4" gives "mp4";
        // with no dot, lastIndexOf returns -1, so the whole lower-cased filename is used.
        this._selectedContentType = this._sFilename.substring(this._sFilename.lastIndexOf(".") + 1).toLowerCase();
        this._jobID = jobID;

        // Set Properties
        this._currentTransferState = TransferState.WAITING;

        //Set Analytics
        Analytics.sendAnalyticData("file_upload", "file_type", _selectedContentType);

        // Create The Amazon Connection Object
        BasicSessionCredentials awscredentials = new BasicSessionCredentials(credentials.accessKeyId, credentials.secretAccessKey, credentials.sessionToken);
        this.amazonClient = new AmazonS3Client(awscredentials);
        // The region comes from the credentials' awsRegion string, mapped to a Region by
        // AmazonHelper.
        amazonClient.setRegion(Region.getRegion(AmazonHelper.getAmazonRegion(credentials.awsRegion)));
    }

    public void run() {
        ApplicationContext.ApiLogger.logString("Uploading File: " + _sFilePath);

        // Joins bucket name, institution id and job id with '/', e.g. "b/i/j"; the upload below
        // passes this as its bucket argument and the bare filename as the key.
        String bucketPath = _uploadCredentials.bucketName + '/' + ApplicationContext.AlpInstitutionId + '/' + _jobID;

        // Upload the file
        // The network-loss handler moves a transfer whose connection drops to WAITING_FOR_NETWORK
        // and resumes it when the connectivity broadcast reports the network back.
        _myGlobalContext.registerReceiver(TransferNetworkLossHandler.getInstance(_myGlobalContext), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Create an object of TransferUtility class
        _uploadManager = TransferUtility.builder().s3Client(this.amazonClient).context(this._myGlobalContext).build();

        // The returned observer's id identifies this transfer for getAmazonTransferId and the
        // cancel, pause and resume calls.
        _uploadObserver = _uploadManager.upload(bucketPath, _sFilename, new File(_sFilePath));

        _uploadObserver.setTransferListener(new TransferListener(){
            @Override
            public void onStateChanged(int id, TransferState state) {
                ApplicationContext.ApiLogger.logString("Upload State Changed: " + state.toString());
                // Every reported state is stored, including intermediate ones such as
                // WAITING_FOR_NETWORK, so getCurrentTransferState shows the latest report.
                _currentTransferState = state;
                if (state == TransferState.COMPLETED) {
                    _uploadResult = new FileUploadResult();
                    _uploadResult.finalBucket = _uploadCredentials.bucketName;
                    _uploadResult.finalKey = ApplicationContext.AlpInstitutionId + "/" + _jobID + '/' + _sFilename;

                    // Only the filename is percent-encoded for the URL, e.g. a space becomes %20;
                    // the institution and job ids are inserted as they are.
                    String encodedName = Uri.encode(_sFilename, "UTF-8");
                    _uploadResult.finalUri = "https://" + _uploadCredentials.bucketName + ".s3.amazonaws.com/" + ApplicationContext.AlpInstitutionId + "/"  + _jobID + "/" + encodedName;
                    // Publish the uploaded file
                    PublishFile publishFile = new PublishFile( publishFileHandler, _mediaFile, _uploadResult, _selectedContentType, _mediaFile.length());
                    ApplicationContext.submitRunnableTask(publishFile);
                } else if (state == TransferState.CANCELED) {
                    _uploadResult = null;
                    _currentMessage = "Canceled";

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Adding 0.5 before the int cast rounds to the nearest percent, e.g. 2 of 3 bytes
                // gives 66.67 + 0.5 = 67.17, stored as 67.
                int percentage = (int) (bytesCurrent * 100.0 / bytesTotal + 0.5);
                ApplicationContext.ApiLogger.logString("Uploading Progress: " + bytesCurrent + " of " + bytesTotal + " - " + percentage + "%");

                // Set Properties in the class
                _uploadPercentage = percentage;
                _uploadBytes = bytesCurrent;
                _totalBytes = bytesTotal;
            }

            @Override
            public void onError(int id, Exception ex) {
                ApplicationContext.ApiLogger.logString("Error Uploading File: " + ex.getMessage());
                // Leaves _currentTransferState as last set by onStateChanged; only the result and
                // message change here.
                _uploadResult = null;
                _currentMessage = "Error: " + ex.getMessage();
                Analytics.sendAnalyticData("system_error", "video_upload_error", "jobid_" + _jobID + "_message_" + ex.getMessage());
            }
        });
    }

    public void cancelUpload() {
        // Acts on the transfer started by run(), found by its observer id; the manager reports the
        // resulting state through the listener's onStateChanged.
        _uploadManager.cancel(_uploadObserver.getId());
    }

    public void pauseUpload() {
        _uploadManager.pause(_uploadObserver.getId());
    }

    public void resumeUpload() {
        _uploadManager.resume(_uploadObserver.getId());
    }
}
