/*
 * Pairs a Slide with a SlideDeckImage, with no logic of its own.
 */
package com.pelrifen.alplib.models;

public class SlideDeckSlide {

    public Slide slide;

    public SlideDeckImage image;
}
