/*
 * A thumbnail URL and a type string, both plain text.
 */
package com.pelrifen.alplib.models;

public class SlideMedia {

    public String thumbnailUrl;

    public String type;
}
