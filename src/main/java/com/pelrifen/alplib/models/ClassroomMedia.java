/*
 * Groups three MediaFile arrays with poster image URIs and a MediaCaptions object; duration is a
 * String, not a number.
 */
package com.pelrifen.alplib.models;

public class ClassroomMedia {

    public String mediaId;

    public MediaFile[] primaryFiles;

    public MediaFile[] secondaryFiles;

    public MediaFile[] audioFiles;

    public String primaryPosterImageUri;

    public String secondaryPosterImageUri;

    public String duration;

    public MediaCaptions captions;
}
