/*
 * Stored media entry with its dimensions, its primary, audio and quality flags, a poster URL and a
 * storage URL.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

public class RushMedia extends RushObject {
    public int width;
    public int height;
    public boolean isPrimary;
    public boolean isAudio;
    public boolean isHighQuality;
    public String posterUrl;
    public String s3url;
}
