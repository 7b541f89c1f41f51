/*
 * Pairs a captions type string with the URI of the captions.
 */
package com.pelrifen.alplib.models;

public class MediaCaptions {

    public String type;

    public String captionsUri;
}
