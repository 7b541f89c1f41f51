/*
 * Downloads one lesson media file on a worker thread, passing the bytes through an AES/CTR cipher
 * before writing them under a per-lesson folder, and reports progress, completion and errors to
 * three handlers. Callers may swap the stored URLs for CloudFront ones with updateContentUrl
 * before run, and may stop a running download with CancelDownload. After a successful download it
 * also saves the preview image and fetches the caption file. Files beside the lesson folder are
 * named after it: a folder /base/42 goes with /base/42.png and /base/42.vtt. The static helpers
 * build these paths and list or delete a lesson's files.
 */
package com.pelrifen.echoupload.networking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelrifen.echoupload.utils.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads lesson media through an AES/CTR cipher keyed from the SHA-1 of the media file name.
 */
public class EncryptedDownload implements Runnable {
    private final Handler _statusHandler;
    private final Handler _completeHandler;
    private final Handler _errorHandler;
    private final ImageView _previewImage;
    private final String _mediaId;
    private final String _lessonId;
    private String _url;
    private final Activity _owner;
    /**
     * Written by CancelDownload on another thread and read in the download loop; volatile makes
     * the change visible to the worker thread.
     */
    private volatile boolean cancelDownload = false;
    private String _captionUrl;
    public static final String AES_ALGORITHM = "AES";
    public static final String AES_TRANSFORMATION = AES_ALGORITHM + "/CTR/NoPadding";

    public EncryptedDownload(Activity owner, String lessonId, String mediaId, String oldUrl, ImageView previewImage, String captionUrl, Handler statusHandler, Handler completeHandler, Handler errorHandler) {
        _owner = owner;
        _lessonId = lessonId;
        _mediaId = mediaId;
        _url = oldUrl;
        _previewImage = previewImage;
        _captionUrl = captionUrl;
        _statusHandler = statusHandler;
        _completeHandler = completeHandler;
        _errorHandler = errorHandler;
    }

    /**
     * Must run before run() to take effect; a URL with no cached mapping is kept as it is, and an
     * empty or null caption URL is left untouched.
     */
    public void updateContentUrl(CloudFrontManager cloudFrontManager) {
        _url = cloudFrontManager.findCloudFrontUrl(_url);
        if (_captionUrl != null && !_captionUrl.isEmpty())
            _captionUrl = cloudFrontManager.findCloudFrontUrl(_captionUrl);
    }

    /**
     * Uses the app's external files directory when storage is mounted and that directory is
     * available, otherwise internal files; returns null if either lookup throws.
     */
    public static File getDownloadsPath(Activity owner) {
        try {
            File f = new File(owner.getFilesDir().getAbsolutePath());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && owner.getExternalFilesDir(null) != null) {
                f = new File(owner.getExternalFilesDir(null).getAbsolutePath());
            }
            return f;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Appends the lesson id as a subfolder of the same base chosen by getDownloadsPath, e.g.
     * lesson 42 gives <base>/42; the folder may not exist yet.
     */
    public static File getLessonDownloadPath(Activity owner, String lessonId) {
        try {
            String path = File.separator + lessonId;
            File f = new File(owner.getFilesDir().getAbsolutePath() + path);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && owner.getExternalFilesDir(null) != null) {
                f = new File(owner.getExternalFilesDir(null).getAbsolutePath() + path);
            }
            return f;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The preview sits beside the lesson folder, not inside it, so deleting the folder alone
     * leaves it behind.
     */
    public static String getPreviewFileLocation(Activity owner, String lessonId) {
        return getLessonDownloadPath(owner, lessonId).getAbsolutePath() + ".png";
    }

    public static File getPreviewFile(Activity owner, String lessonId) {
        File folder = getLessonDownloadPath(owner, lessonId);
        String path = folder.getAbsolutePath() + ".png";
        return new File(path);
    }

    public static String getCaptionFileLocation(Activity owner, String lessonId) {
        return getLessonDownloadPath(owner, lessonId).getAbsolutePath() + ".vtt";
    }

    /**
     * Only sets a flag; the download stops at the next chunk read, and then reports an error with
     * userCancel set rather than a completion.
     */
    public void CancelDownload() {
        cancelDownload = true;
    }

    @Override
    public void run() {
        File folder = null;
        File dataFile = null;
        try {
            folder = getLessonDownloadPath(_owner, _lessonId);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            // The media id is used directly as the file name, and that name also seeds the cipher
            // key below.
            dataFile = new File(folder, _mediaId);

            // Setup the encryption
            byte[] userKey = null;
            byte[] keyBytes;
            try {
                keyBytes = dataFile.getName().getBytes("UTF-8");
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                // The key is the first 16 bytes of the SHA-1 digest of the UTF-8 file name, giving
                // a 128-bit AES key tied to each media id.
                userKey = Arrays.copyOf(sha.digest(keyBytes), 16);
            } catch (Exception ex) {
                removeErrorFiles(folder, dataFile);
                Analytics.sendAnalyticData("media_download", "Error", ex.getMessage());
                Message m = _errorHandler.obtainMessage();
                EncryptedDownloadError error = new EncryptedDownloadError();
                error.message = ex.getMessage();
                error.originalException = ex;
                m.obj = error;
                _errorHandler.sendMessage(m);
                return;
            }

            SecretKeySpec key = new SecretKeySpec(userKey, AES_ALGORITHM);
            // The same 16 bytes serve as the counter starting block, so the keystream depends only
            // on the file name.
            IvParameterSpec iv = new IvParameterSpec(userKey);
            Cipher cipher = null;
            try {

                cipher = Cipher.getInstance(AES_TRANSFORMATION);
                // In CTR mode, decrypt and encrypt apply the same keystream XOR, so the stored
                // file holds the downloaded bytes XORed with that keystream; running it through a
                // cipher set up the same way restores the bytes.
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
            } catch (Exception ex) {
                removeErrorFiles(folder, dataFile);
                Analytics.sendAnalyticData("media_download", "Error", ex.getMessage());
                Message m = _errorHandler.obtainMessage();
                EncryptedDownloadError error = new EncryptedDownloadError();
                error.message = ex.getMessage();
                error.originalException = ex;
                m.obj = error;
                _errorHandler.sendMessage(m);

                return;
            }


            // Actually Download
            URL downloadLocation = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) downloadLocation.openConnection();
            connection.connect();

            // Any status other than 200 is treated as a failure, and the response code is passed
            // on so the handler can tell HTTP errors from exceptions.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                removeErrorFiles(folder, dataFile);
                Analytics.sendAnalyticData("media_download", "Error", connection.getResponseMessage());
                Message m = _errorHandler.obtainMessage();
                EncryptedDownloadError error = new EncryptedDownloadError();
                error.message = connection.getResponseMessage();
                error.responseCode = connection.getResponseCode();
                connection.disconnect();
                m.obj = error;
                _errorHandler.sendMessage(m);
                return;
            }

            InputStream stream = connection.getInputStream();
            FileOutputStream fileOutput = new FileOutputStream(dataFile);
            // Bytes pass through the cipher before reaching the file; closing this stream also
            // closes fileOutput.
            CipherOutputStream output = new CipherOutputStream(fileOutput, cipher);

            // Report back the total size to the parent
            int totalSize = connection.getContentLength();
            EncryptedDownloadStatus status = new EncryptedDownloadStatus();
            status.url = _url;
            status.outputFile = dataFile.getAbsolutePath();
            // getContentLength is -1 when the server sends no length, so receivers must not assume
            // total is positive.
            status.total = totalSize;

            // Reads up to 1 MiB at a time, so a status message goes out for each chunk read rather
            // than for each byte.
            byte data[] = new byte[1024 * 1024];
            int totalRead = 0;
            int count;
            while ((count = stream.read(data)) != -1) {
                // The flag is checked after a read but before that chunk is written, so a
                // cancelled chunk is discarded and the partial file is removed.
                if (cancelDownload) {
                    // User Canceled so close the streams and send the messages
                    stream.close();
                    output.close();
                    connection.disconnect();

                    removeErrorFiles(folder, dataFile);
                    String errorMessage = "User Canceled";

                    Analytics.sendAnalyticData("media_download", "Error", errorMessage);
                    Message m = _errorHandler.obtainMessage();
                    EncryptedDownloadError error = new EncryptedDownloadError();
                    error.message = errorMessage;
                    error.userCancel = true;
                    m.obj = error;
                    _errorHandler.sendMessage(m);

                    return;
                }
                totalRead += count;
                status.read = totalRead;
                // The same status object is sent with every message and then changed, so a handler
                // that reads it later sees the most recent read count rather than the count at
                // send time.
                Message m = _statusHandler.obtainMessage();
                m.obj = status;
                _statusHandler.sendMessage(m);
                output.write(data, 0, count);
            }

            // Close streams and let everyone know we finished
            stream.close();
            output.close();
            connection.disconnect();

            // Failures saving the image or caption are swallowed inside those methods, so they
            // never turn a finished media download into an error.
            saveImageFile(_owner, _lessonId);
            saveCaptionFile(_owner, _lessonId, _captionUrl);
            Analytics.sendAnalyticData("media_download", "Success", _mediaId);
            Message m = _completeHandler.obtainMessage();
            m.obj = "success";
            _completeHandler.sendMessage(m);
        } catch (IOException e) {
            // dataFile is still null if the failure came before it was created, and then there is
            // no partial file to remove.
            if (dataFile != null)
                removeErrorFiles(folder, dataFile);
            Analytics.sendAnalyticData("media_download", "Error", e.getMessage());
            Message m = _errorHandler.obtainMessage();
            EncryptedDownloadError error = new EncryptedDownloadError();
            error.message = e.getMessage();
            error.originalException = e;
            m.obj = error;
            _errorHandler.sendMessage(m);
            return;
        }
    }

    /**
     * Progress payload: read counts the bytes received so far and total is the server's content
     * length, which may be -1.
     */
    public class EncryptedDownloadStatus {
        public String url;
        public String outputFile;
        public int total;
        public int read;
    }

    /**
     * Error payload: responseCode is set only for HTTP failures and userCancel only for
     * cancellation, so each left at 0 or false means it does not apply.
     */
    public class EncryptedDownloadError {
        public Exception originalException;
        public String message;
        public int responseCode;
        public boolean userCancel;
    }

    /**
     * Names are matched without regard to case, so every file whose name matches the media id
     * ignoring case is deleted; the folder is then removed if nothing is left in it.
     */
    public static void removeLessonFile(Activity owner, String lessonId, String media_id) {
        // Delete the matching media file for the given lesson
        File folder = getLessonDownloadPath(owner, lessonId);
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (file.getName().equalsIgnoreCase(media_id))
                    file.delete();
            }
        }

        // Remove the directory if it is empty
        if (folder.exists() && folder.listFiles().length == 0)
            folder.delete();
    }

    /**
     * Deletes the folder recursively, then the .png and .vtt files that sit beside it.
     */
    public static void removeLessonDirectory(Activity owner, String lessonId) {
        // Delete the lesson directory and its image and caption files
        File directoryFile = getLessonDownloadPath(owner, lessonId);
        if (directoryFile.exists()) {
            deleteDir(directoryFile);
        }

        // The path is computed again from the same inputs, so it names the same location as
        // before.
        directoryFile = getLessonDownloadPath(owner, lessonId);
        String imgpath = directoryFile.getAbsolutePath() + ".png";
        File imgFile = new File(imgpath);

        if (imgFile.exists())
            imgFile.delete();

        String captionPath = directoryFile.getAbsolutePath() + ".vtt";
        File captionFile = new File(captionPath);

        if (captionFile.exists())
            captionFile.delete();
    }

    /**
     * If the folder holds at most the partial file, both are deleted; e.g. with the partial file
     * plus an earlier media file (two entries) only the partial file goes, so other downloads
     * survive.
     */
    private void removeErrorFiles(File folder, File dataFile) {
        if (folder.listFiles().length <= 1) {
            if (dataFile.exists())
                dataFile.delete();

            folder.delete();
        } else {
            if (dataFile.exists())
                dataFile.delete();
        }
    }

    /**
     * Returns every entry in the lesson folder, including anything that is not media, or an empty
     * list when the folder does not exist.
     */
    public static List<File> getLessonMedia(Activity owner, String lessonId) {
        List<File> mediaFiles = new ArrayList<>();
        File folder = getLessonDownloadPath(owner, lessonId);
        if (folder.exists()) {
            mediaFiles.addAll(Arrays.asList(folder.listFiles()));
        }

        return mediaFiles;
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be deleted; it stops at
     * the first child that fails and returns false, which may leave the tree partly deleted.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Copies whatever bitmap the preview view currently shows into a PNG beside the lesson folder;
     * any failure, such as a drawable that is not a BitmapDrawable, is only reported to analytics,
     * and the path is returned either way.
     */
    private String saveImageFile(Activity owner, String lessonId) {
        String filePath = getPreviewFileLocation(owner, lessonId);
        try {
            Bitmap b = ((BitmapDrawable) _previewImage.getDrawable()).getBitmap();

            FileOutputStream outputStream = new FileOutputStream(filePath);
            b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            Analytics.sendAnalyticData("Error", "EncryptedDownload", e.getMessage());
        }

        return filePath;
    }

    /**
     * Checks the same <lessonDir>.vtt path that saveCaptionFile writes.
     */
    public static boolean captionFileExists(Activity owner, String lessonId) {
        String captionFilePath = getLessonDownloadPath(owner, lessonId).getAbsolutePath() + ".vtt";
        File captionFile = new File(captionFilePath);
        return captionFile.exists();
    }

    /**
     * Copies the caption as plain bytes with no cipher; returns an empty string when there is no
     * URL or any step fails, otherwise the saved path.
     */
    private String saveCaptionFile(Activity owner, String lessonId, String captionUrl) {
        File captionFile;

        if (captionUrl == null || captionUrl.isEmpty())
            return "";

        String captionFilePath = getCaptionFileLocation(owner, lessonId);
        try {
            captionFile = new File(captionFilePath);
            URL captionLocation = new URL(captionUrl);
            URLConnection connection = captionLocation.openConnection();
            FileOutputStream outputStream = new FileOutputStream(captionFile);

            InputStream inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Stops when read returns -1 at end of stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferLength);
            }

            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            return "";
        }

        return captionFilePath;
    }
}
