/*
 * Plain holder for the bucket, key and URI where an upload ended.
 */
package com.pelrifen.echoupload.model;

public class FileUploadResult {
    public String finalBucket;
    public String finalKey;
    public String finalUri;
}
