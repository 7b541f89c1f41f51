/*
 * Wraps one nullable Boolean, so visible can be true, false or unset.
 */
package com.pelrifen.alplib.models;

public class SlideVisibility {

    public Boolean visible;
}
