/*
 * Bundles a Note with a slide content reference and a video content reference, with no logic.
 */
package com.pelrifen.alplib.models;

public class Bookmark {
    public Note note;

    public SlideContentRef slideContentRef;

    public VideoContentRef videoContentRef;
}
