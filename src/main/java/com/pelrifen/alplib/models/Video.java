/*
 * Pairs a Published record with a MediaInfo.
 */
package com.pelrifen.alplib.models;

public class Video {

    public Published published;

    public MediaInfo media;
}
