/*
 * Stored slide with its images, visibility, URLs, title and position, sorted by slideOrder. Like
 * RushImage, it is Serializable.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RushSlide extends RushObject implements Serializable, Comparable<RushSlide> {
    @RushList(classType = RushImage.class)
    public List<RushImage> availableImages = new ArrayList<RushImage>();

    public boolean isVisible;
    public String embedlyUrl;
    public String thumbnailUrl;
    public String media;
    public String activityId;
    public String title;
    public int slideOrder;
    public Date updatedAt;

    public RushSlide() {
    }

    @Override
    public int compareTo(RushSlide another) {
        // Sorts by slideOrder alone. For example, orders 2 and 7 give a negative result, so slide
        // 2 comes first, and equal orders compare as 0.
        return Integer.valueOf(this.slideOrder).compareTo(another.slideOrder);
    }
}
