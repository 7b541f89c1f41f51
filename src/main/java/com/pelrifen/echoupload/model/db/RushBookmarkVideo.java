/*
 * Stored video side of a bookmark: the timestamp, duration and thumbnail URL.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

public class RushBookmarkVideo extends RushObject {
    public int timestamp;
    public int duration;
    public String thumbnailUrl;
}
