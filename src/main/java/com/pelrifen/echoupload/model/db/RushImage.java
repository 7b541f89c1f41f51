/*
 * Stored image URL with its width, height and size, ordered by width from smallest to largest.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

import java.io.Serializable;

public class RushImage extends RushObject implements Comparable<RushImage>, Serializable {
    public String url;
    public int width;
    public int height;
    public int size;

    @Override
    public int compareTo(RushImage another) {
        // Equal widths return 0. For example, 320 against 640 gives a negative value.
        return Integer.valueOf(width).compareTo(Integer.valueOf(another.width));
    }
}
