/*
 * Three string fields; expiresAt is kept as text and never parsed here.
 */
package com.pelrifen.alplib.models;

public class CloudFrontUrl {

    public String uri;

    public String key;

    public String expiresAt;
}
