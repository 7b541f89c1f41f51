/*
 * Wraps an array of per-slide visibility entries under a slides field.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.SlideDeckSlideVisibility;

public class SlideDeckVisibilityWrapper {
    public SlideDeckSlideVisibility[] slides;
}
