/*
 * Joins course, section, term and lesson ids and names with timing; timing is kept both as a raw
 * string and as a structured Timing in lessonTiming, and the primitive flags default to false.
 */
package com.pelrifen.alplib.models;

public class Published {

    public String courseId;

    public String sectionId;

    public String termId;

    public String publishableMediaId;

    public String lessonId;

    public String lessonName;

    public String timing;

    public Timing lessonTiming;

    public Timezone timeZone;

    public String createdAt;

    public String courseName;

    public String termName;

    public boolean isDeleted;

    public boolean isAvailable;

    public String availabilityString;
}
