/*
 * Stored bookmark that the type string marks as either a video bookmark, ordered by timestamp, or
 * a slide bookmark, ordered by slide number.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

public class RushBookmark extends RushObject implements Comparable<RushBookmark> {
    public boolean isBookmark;
    public RushBookmarkVideo videoBookmark;
    public RushBookmarkSlide slideBookmark;
    public String type;
    public String displayText;

    /**
     * Both child objects are created up front, so either kind can be filled in without a null
     * check.
     */
    public RushBookmark() {
        videoBookmark = new RushBookmarkVideo();
        slideBookmark = new RushBookmarkSlide();
    }

    @Override
    public int compareTo(RushBookmark another) {
        // Mixed types fall past both branches and return 0. A null type or slideNum throws, is
        // caught, and also returns 0. For example, video timestamps 5 and 9 give a negative
        // result, so 5 sorts first.
        try {
            if (type.equals("video") && another.type.equals("video")) {
                return Integer.valueOf(videoBookmark.timestamp)
                        .compareTo(another.videoBookmark.timestamp);
            }
            else if (type.equals("slide") && another.type.equals("slide")) {
                return slideBookmark.slideNum.compareTo(another.slideBookmark.slideNum);
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
