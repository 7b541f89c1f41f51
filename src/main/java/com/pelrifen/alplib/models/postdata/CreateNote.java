/*
 * Request body for creating a note on a lesson, where bookmark starts false and the video and
 * slide references stay null unless assigned.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class CreateNote {
    public String lessonId;
    public String text;
    public Boolean bookmark = false;
    public CreateNoteVideoRef videoRef;
    public CreateNoteSlideRef slideRef;

    public CreateNote(String lessonId, String text) {
        this.lessonId = lessonId;
        this.text = text;
    }
}
