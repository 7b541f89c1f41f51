/*
 * Note edit body holding the new text, with bookmark defaulting to false unless assigned.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class UpdateNote {
    public String text;
    public Boolean bookmark = false;

    public UpdateNote(String text) {
        this.text = text;
    }
}
