/*
 * Holds a deck's slides together with the deck's published and media wrapper.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.SlideDeckSlide;

public class SlideDeckSlideWrapper {
    public SlideDeckSlide[] slides;
    public SlideDeckWrapper slideDeck;
}
