/*
 * A thumbnail URL with a nullable Integer timestamp and duration.
 */
package com.pelrifen.alplib.models;

public class VideoContent {

    public String thumbnailUrl;

    public Integer timestamp;

    public Integer duration;
}
