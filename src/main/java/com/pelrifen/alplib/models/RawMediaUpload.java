/*
 * Pairs a name with the FilepickerFile blob it refers to.
 */
package com.pelrifen.alplib.models;

public class RawMediaUpload {

    public String name;

    public FilepickerFile fileBlob;
}
