/*
 * A slide id and a nullable Boolean visibility flag.
 */
package com.pelrifen.alplib.models;

public class SlideDeckSlideVisibility {

    public String slideId;

    public Boolean isVisible;
}
