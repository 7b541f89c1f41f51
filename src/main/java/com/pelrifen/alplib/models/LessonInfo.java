/*
 * Aggregates a Lesson, a Video, a SlideDeckWrapper and a UserSection with status flags, a question
 * count and UTC time strings, and has no logic.
 */
package com.pelrifen.alplib.models;

import com.pelrifen.alplib.models.wrappers.SlideDeckWrapper;

public class LessonInfo {

    /**
     * The primitive boolean flags default to false when unset, whereas the Boolean fields below
     * can be null, meaning absent rather than false.
     */
    public boolean isLive;

    public boolean isFuture;

    public boolean isPast;

    public Boolean audioDownloadsOnly;

    public Boolean contentDownloads;

    public Boolean isScheduled;

    public Boolean noLessonDate;

    public Boolean hideUncaptionedVideo;

    public Lesson lesson;

    public Video video;

    public SlideDeckWrapper slideDeck;

    public boolean hasVideo;

    public String coverImage;

    public boolean hasSlideDeck;

    public boolean hasContent;

    public boolean hasAvailableVideo;

    public boolean hasAvailableSlideDeck;

    public int questionCount;

    public UserSection userSection;

    public String startTimeUTC;

    public String endTimeUTC;
}
