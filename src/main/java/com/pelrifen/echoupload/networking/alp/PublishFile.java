/*
 * Registers an already uploaded video file in the media library by describing it with a
 * FilepickerFile built from the upload result, then posts the new media id to the handler. A
 * message is sent on every path, so the receiver must tell the outcomes apart by the value.
 */
package com.pelrifen.echoupload.networking.alp;

import android.os.Handler;
import android.os.Message;

import com.pelrifen.alplib.models.FilepickerFile;
import com.pelrifen.alplib.utils.Echo360Exception;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.model.FileUploadResult;

import java.io.File;

public class PublishFile implements Runnable {
   private final Handler _mHandler;
   private final String _mFileType;
   private final File _mInputFile;
   private final long _mFileSize;
   /**
    * Supplies the storage URI, key and bucket that point the library entry at the uploaded object.
    */
   private final FileUploadResult _mUploadDetails;

   public PublishFile(Handler mHandler, File mInputFile, FileUploadResult mUploadDetails, String mFileType, long mFileSize) {
      this._mHandler = mHandler;
      this._mInputFile = mInputFile;
      this._mUploadDetails = mUploadDetails;
      this._mFileType = mFileType;
      this._mFileSize = mFileSize;
   }

   public void run() {
      String newlyCreatedMediaId = "";
      FilepickerFile fileDetails = new FilepickerFile();
      fileDetails.url = this._mUploadDetails.finalUri;
      // The file type is appended to video/; for example, mp4 gives the MIME type video/mp4.
      fileDetails.mimetype = "video/" + this._mFileType;
      fileDetails.size = this._mFileSize;
      fileDetails.key = this._mUploadDetails.finalKey;
      fileDetails.container = this._mUploadDetails.finalBucket;
      // Only the file's name is sent, not its path.
      fileDetails.filename = this._mInputFile.getName();
      fileDetails.isWriteable = true;

      try {
         newlyCreatedMediaId = ApplicationContext.ApiComm().postMediaFileToLibrary(fileDetails);
      } catch (Echo360Exception e) {
         switch (e.getErrorType()) {
            case "SERVER_ERROR":
               ApplicationContext.ApiLogger.logString("Echo360 Error Publish File - Server Response [" + e.getResponseCode() + "] Server Message: " + e.getServerMessage());
               break;
            default:
               ApplicationContext.ApiLogger.logString("[" + e.getErrorType() + "] Error Message: " + e.getMessage());
         }
      } catch (Exception e) {
         ApplicationContext.ApiLogger.logString("Error Publishing File: " + e.getMessage());
         newlyCreatedMediaId = null;
      }

      Message message = this._mHandler.obtainMessage();
      message.obj = newlyCreatedMediaId;
      this._mHandler.sendMessage(message);
   }
}
