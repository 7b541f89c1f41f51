/*
 * Flat holder of file fields; size is a long, so values beyond the int range still fit.
 */
package com.pelrifen.alplib.models;

public class FilepickerFile {

    public String url;
    public String filename;
    public long size;
    public String mimetype;
    public String container;
    public String key;
    public boolean isWriteable;
}
