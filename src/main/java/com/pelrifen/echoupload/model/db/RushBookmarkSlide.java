/*
 * Stored slide side of a bookmark: the thumbnail, slide number and slide ID.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

public class RushBookmarkSlide extends RushObject {
    public String thumbnailUrl;
    public Integer slideNum;
    public String slideId;
}
