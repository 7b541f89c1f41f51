/*
 * A single file's int height and width, long size and URL string.
 */
package com.pelrifen.alplib.models;

public class MediaFile {

    public int height;

    public int width;

    public long size;

    public String s3Url;
}
