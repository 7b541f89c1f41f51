/*
 * Note text tied to lesson, section and content-ref ids; bookmark is a nullable Boolean.
 */
package com.pelrifen.alplib.models;

public class Note {

    public String id;

    public String lessonId;

    public String sectionId;

    public String text;

    public String slideContentRefId;

    public String videoContentRefId;

    public Boolean bookmark;
}
