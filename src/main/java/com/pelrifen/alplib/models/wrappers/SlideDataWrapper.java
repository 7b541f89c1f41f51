/*
 * Pairs an array of slides with a single URL data object.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.Slide;
import com.pelrifen.alplib.models.SlideUrlData;

public class SlideDataWrapper {
    public Slide[] slides;
    public SlideUrlData url;
}
