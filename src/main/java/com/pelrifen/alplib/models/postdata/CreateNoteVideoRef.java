/*
 * Video reference for a note, with its type preset to "Video" and the caller supplying the video
 * id and a timestamp.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class CreateNoteVideoRef {
    public String type = "Video";
    public String videoId;
    public Integer timestamp;

    public CreateNoteVideoRef(String videoId, Integer timestamp) {
        this.videoId = videoId;
        this.timestamp = timestamp;
    }
}
