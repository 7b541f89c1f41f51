/*
 * Slide record with ids, timestamps, title and URL strings; editable is a primitive that defaults
 * to false, and media is held as a raw string.
 */
package com.pelrifen.alplib.models;

public class Slide {

    public String id;

    public String institutionId;

    public String slideDeckId;

    public String createdAt;

    public String updatedAt;

    public String activityId;

    public String title;

    public String publishableMediaId;

    public String thumbnailUrl;

    public String embedlyUrl;

    public boolean editable;

    public String media;
}
