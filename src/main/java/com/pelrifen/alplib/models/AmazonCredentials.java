/*
 * Holds five public string fields together; nothing checks them, so any of them may be null.
 */
package com.pelrifen.alplib.models;

/**
 * Amazon credentials.
 */
public class AmazonCredentials {
    public String bucketName;

    public String accessKeyId;

    public String secretAccessKey;

    public String sessionToken;

    public String awsRegion;
}
