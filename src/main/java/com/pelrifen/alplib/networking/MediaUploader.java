package com.pelrifen.alplib.networking;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.pelrifen.alplib.models.AmazonCredentials;
import com.pelrifen.alplib.utils.AmazonHelper;
import com.pelrifen.alplib.utils.Logger;

import java.io.File;

/**
 * Uploads local files to S3 using the temporary session credentials passed with each call.
 */
@SuppressWarnings("SameParameterValue")
public class MediaUploader {
    private static Logger _logger;

    /**
     * The logger is static, so each new instance replaces it for all instances; null gets a
     * default Logger that discards messages.
     */
    public MediaUploader(Logger logger) {
        if (logger != null) {
            _logger = logger;
        } else {
            _logger = new Logger();
        }
    }

    /**
     * Upload the provided fileToUpload to amazon s3 under baseFolder/folderName
     * @param credentials the AWS credentials, region and bucket to upload with
     * @param baseFolder the first path segment inside the bucket
     * @param fileToUpload the local path of the file to upload
     * @param folderName the second path segment inside the bucket
     * @return the URL of the uploaded file, or null if the upload failed
     */
    public String UploadFileToAmazon(AmazonCredentials credentials, String baseFolder, String fileToUpload, String folderName) {
        try {
            _logger.logString("Beginning S3 file Upload...");

            // A new client is built on every call, and kept local to it, so each upload uses that
            // call's credentials even while another upload runs.
            AmazonS3Client amazonClient = new AmazonS3Client(new BasicSessionCredentials(
                    credentials.accessKeyId,
                    credentials.secretAccessKey,
                    credentials.sessionToken));

            // An unknown region name throws IllegalArgumentException, which this method does not
            // catch.
            Region amazonRegion = Region.getRegion(AmazonHelper.getAmazonRegion(credentials.awsRegion));
            amazonClient.setRegion(amazonRegion);

            _logger.logString("Uploading File: " + fileToUpload);
            String videoName = (new File(fileToUpload)).getName();
            // The path segments go into the bucket name, so the object key is only the file name,
            // e.g. bucket/base/folder with key clip.mp4.
            String bucketName = credentials.bucketName + "/" + baseFolder + "/" + folderName;

            PutObjectRequest por = new PutObjectRequest(bucketName, videoName, new File(fileToUpload));
            amazonClient.putObject(por);

            // Built from the same parts as the upload target rather than taken from the S3
            // response.
            return "https://" + credentials.bucketName + ".s3.amazonaws.com/" + baseFolder + "/" + folderName + "/" + videoName;
        } catch (AmazonS3Exception error) {
            // The error code can be null; credential errors get their own message.
            if (error.getErrorCode() != null && (error.getErrorCode().contains("InvalidAccessKeyId") || error.getErrorCode().contains("InvalidSecurity"))) {
                _logger.logString("Check the provided AWS Credentials." + error.getErrorMessage());
            } else {
                _logger.logString("Error occurred. Message:'" + error.getMessage());
            }
            // Only S3 service errors return null; any other exception reaches the caller.
            return null;
        }
    }
}
