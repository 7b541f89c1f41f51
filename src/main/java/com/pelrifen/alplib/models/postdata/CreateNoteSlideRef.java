/*
 * Slide reference for a note, with its type preset to "Slide" and the deck and slide ids supplied
 * by the caller.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class CreateNoteSlideRef {
    public String type = "Slide";
    public String slideDeckId;
    public String slideId;

    public CreateNoteSlideRef(String slideDeckId, String slideId) {
        this.slideDeckId = slideDeckId;
        this.slideId = slideId;
    }
}
