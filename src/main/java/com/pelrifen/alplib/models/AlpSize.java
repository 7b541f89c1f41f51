/*
 * Plain holder of six string fields and three int fields; the ints default to zero when unset.
 */
package com.pelrifen.alplib.models;

public class AlpSize {

    public String id;

    public String imageId;

    public String institutionId;

    public String mimetype;

    public String name;

    public String url;

    public int size;

    public int height;

    public int width;
}
