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
     * against this one.
     */
    @Override
    public int compareTo(RushLesson another) {
        try {
            return another.createdAt.compareTo(createdAt);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only o2 picks the field. If o2 is unscheduled, both lessons compare by createdAt, otherwise
     * by startTime, newest first.
     */
    public static Comparator<RushLesson> newestToOldest = new Comparator<RushLesson>() {
        @Override
        public int compare(RushLesson o1, RushLesson o2) {
            try {
                if (o2.isUnscheduled) {
                    return o2.createdAt.compareTo(o1.createdAt);
                } else {
                    return o2.startTime.compareTo(o1.startTime);
                }

            } catch (Exception e) {
                return -1;
            }
        }
    };

    /**
     * Only o1 picks the field here. It chooses between createdAt and startTime, and the order is
     * ascending.
     */
    public static Comparator<RushLesson> oldestToNewest = new Comparator<RushLesson>() {
        @Override
        public int compare(RushLesson o1, RushLesson o2) {
            try {
                if (o1.isUnscheduled) {
                    return o1.createdAt.compareTo(o2.createdAt);
                } else {
                    return o1.startTime.compareTo(o2.startTime);
                }

            } catch (Exception e) {
                return -1;
            }
        }
    };

}
