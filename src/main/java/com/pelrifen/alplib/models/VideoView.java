/*
 * Holds a video id, int start and end times and an action type string; the four-argument
 * constructor copies its arguments straight into the fields without checking them.
 */
package com.pelrifen.alplib.models;

public class VideoView {

    public String videoId;

    public int startTime;

    public int endTime;

    public String actionType;

    /**
     * Leaves videoId and actionType null and both times at zero.
     */
    public VideoView() {
    }

    public VideoView(String videoId, int startTime, int endTime, String actionType) {
        this.videoId = videoId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.actionType = actionType;
    }
}
