/*
 * Links an id and a lessonId to the VideoContent it holds.
 */
package com.pelrifen.alplib.models;

public class VideoContentRef {

    public String id;

    public String lessonId;

    public VideoContent content;
}
