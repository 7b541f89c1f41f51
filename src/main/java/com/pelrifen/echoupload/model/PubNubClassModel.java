/*
 * Flat holder for an event's type, the IDs it concerns, its hidden flags and its counts.
 */
package com.pelrifen.echoupload.model;

public class PubNubClassModel {
    public Boolean hidden;
    public String eventType;
    public String lessonId;
    public String slideDeckId;
    public String sectionId;
    public String slideId;
    public String questionId;
    public Boolean isHidden;
    public String commentType;

    /**
     * These are boxed, so an absent count stays null instead of zero.
     */
    public Integer likeCount;
    public Integer responseCount;
}
