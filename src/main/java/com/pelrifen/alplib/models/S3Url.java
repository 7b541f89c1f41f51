package com.pelrifen.alplib.models;

public class S3Url {

    public String uri;

    public String key;

    public S3Url(String uri, String key) {
        this.uri = uri;
        this.key = key;
    }
}
