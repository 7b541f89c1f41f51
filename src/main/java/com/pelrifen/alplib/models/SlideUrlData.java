/*
 * Same field set as SlideDeck, declared in a different order, as a separate type.
 */
package com.pelrifen.alplib.models;

public class SlideUrlData {

    public String id;

    public String publishableMediaId;

    public String originalFile;

    public String[] slideIds;

    public String institutionId;

    public boolean powerpointSync;
}
