/*
 * Six string fields; the section number is text, not an int.
 */
package com.pelrifen.alplib.models;

public class Section {

    public String id;

    public String courseId;

    public String termId;

    public String sectionNumber;

    public String institutionId;

    public String instructorId;
}
