/*
 * Stored section that links a course, a term and a list of lessons, ordered by course name.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushDisableAutodelete;
import co.uk.rushorm.core.annotations.RushList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RushSection extends RushObject implements Comparable<RushSection> {
    public String sectionNumber;
    public Date updated_at;
    /**
     * The course and term are marked with RushDisableAutodelete, so deleting the section is not
     * meant to remove them.
     */
    @RushDisableAutodelete
    public RushCourse course;
    @RushDisableAutodelete
    public RushTerm term;
    @RushList(classType = RushLesson.class)
    public List<RushLesson> lessons = new ArrayList<>();

    public RushSection() {
        // Each new section is stamped with the time it was built.
        updated_at = new Date();
    }

    @Override
    public int compareTo(RushSection another) {
        // Both sections need a non-null course with a non-null name. String.compareTo is
        // case-sensitive, so uppercase names sort before lowercase ones.
        return this.course.name.compareTo(another.course.name);
    }

}
