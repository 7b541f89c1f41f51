/*
 * Pairs a type string with the current ClassroomMedia, which may be null.
 */
package com.pelrifen.alplib.models;

public class MediaStatus {

    public String type;

    public ClassroomMedia current;
}
