/*
 * Groups an AlpImage with an array of AlpSize entries and a separate original AlpSize.
 */
package com.pelrifen.alplib.models;

public class SlideDeckImage {

    public AlpImage image;

    public AlpSize[] sizes;

    public AlpSize original;
}
