/*
 * Deck fields plus an array of slide ids in order; powerpointSync defaults to false.
 */
package com.pelrifen.alplib.models;

public class SlideDeck {

    public String id;

    public String publishableMediaId;

    public String institutionId;

    public String originalFile;

    public String[] slideIds;

    public boolean powerpointSync;
}
