/*
 * A thumbnail URL and a slide number that is a nullable Integer.
 */
package com.pelrifen.alplib.models;

public class SlideContent {

    public String thumbnailUrl;

    public Integer slideNum;
}
