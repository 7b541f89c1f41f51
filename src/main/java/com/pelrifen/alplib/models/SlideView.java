/*
 * Pairs a deck id with a slide id; the no-arg constructor leaves both null.
 */
package com.pelrifen.alplib.models;

public class SlideView {

    public String slideDeckId;

    public String slideId;

    public SlideView() {

    }

    public SlideView(String slideDeckId, String slideId) {
        this.slideDeckId = slideDeckId;
        this.slideId = slideId;
    }
}
