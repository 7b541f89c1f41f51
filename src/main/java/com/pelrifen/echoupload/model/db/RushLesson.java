package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RushLesson extends RushObject implements Comparable<RushLesson> {
    public String name;
    public String displayName;
    public String coverImage;
    public Date startTime;
    public boolean isUnscheduled;
    public Date createdAt;
    public Date updatedAt;
    /**
     * classType names the element class for the ORM, since Java erases list generics at runtime.
     */
    @RushList(classType = RushMedia.class)
    public List<RushMedia> mediaFiles = new ArrayList<>();
    @RushList(classType = RushBookmark.class)
    public List<RushBookmark> bookmarks = new ArrayList<>();

    public RushSlideDeck slideDeck;
    public boolean isVideoPublished;
    public boolean isSlideDeckPublished;
    public boolean isVideoViewed;
    public boolean isSlideDeckViewed;
    public long videoPlaybackTime;
    public int questionCount;
    public String mediaId;
    public String captionUri;

    /**
     * Natural order puts the newest createdAt first, because the other lesson's date is compared
     * against this one. Lessons without a createdAt go last.
     */
    @Override
    public int compareTo(RushLesson another) {
        try {
            return another.createdAt.compareTo(createdAt);
        } catch (Exception e) {
            return Boolean.compare(createdAt == null, another.createdAt == null);
        }
    }

    /**
     * The date the two orders below sort a lesson by: createdAt when unscheduled, otherwise
     * startTime.
     */
    private static Date sortDate(RushLesson lesson) {
        return lesson.isUnscheduled ? lesson.createdAt : lesson.startTime;
    }

    /**
     * Each lesson is dated by its own sortDate, newest first. Lessons without that date go last.
     */
    public static Comparator<RushLesson> newestToOldest = new Comparator<RushLesson>() {
        @Override
        public int compare(RushLesson o1, RushLesson o2) {
            Date d1 = sortDate(o1);
            Date d2 = sortDate(o2);
            try {
                return d2.compareTo(d1);
            } catch (Exception e) {
                return Boolean.compare(d1 == null, d2 == null);
            }
        }
    };

    /**
     * The same dates as newestToOldest, in ascending order. Lessons without that date go last.
     */
    public static Comparator<RushLesson> oldestToNewest = new Comparator<RushLesson>() {
        @Override
        public int compare(RushLesson o1, RushLesson o2) {
            Date d1 = sortDate(o1);
            Date d2 = sortDate(o2);
            try {
                return d1.compareTo(d2);
            } catch (Exception e) {
                return Boolean.compare(d1 == null, d2 == null);
            }
        }
    };

}
