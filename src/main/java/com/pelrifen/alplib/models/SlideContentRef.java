/*
 * Links an id and a lessonId to the SlideContent it holds.
 */
package com.pelrifen.alplib.models;

public class SlideContentRef {

    public String id;

    public String lessonId;

    public SlideContent content;
}
