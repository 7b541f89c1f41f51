/*
 * Groups a slide deck's published data and its media data in one object.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.Published;
import com.pelrifen.alplib.models.SlideDeckMedia;

@SuppressWarnings("unused")
public class SlideDeckWrapper {
    public Published published;
    public SlideDeckMedia media;
}
