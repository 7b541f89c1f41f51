/*
 * Groups a Section with a Term and a Course object.
 */
package com.pelrifen.alplib.models;

public class SectionInfo {

    public Section section;

    public Term term;

    public Course course;
}
