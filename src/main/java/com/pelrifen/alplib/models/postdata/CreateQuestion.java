/*
 * Request body for posting a question to a section, optionally tied to a lesson.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class CreateQuestion {
    public String body;
    public Boolean isClassroom;
    public Boolean anonymous;
    public String lessonId;
    public String sectionId;

    /**
     * Leaves every field null, including isClassroom and anonymous.
     */
    public CreateQuestion() {

    }

    /**
     * lessonId stays null here, and isClassroom is forced to false whatever the caller wants.
     */
    public CreateQuestion(String sectionId, String body, Boolean anonymous) {
        this.sectionId = sectionId;
        this.body = body;
        this.isClassroom = false;
        this.anonymous = anonymous;
    }

    /**
     * Same as the three-argument form, except that it also fills lessonId.
     */
    public CreateQuestion(String sectionId, String lessonId, String body, Boolean anonymous) {
        this.sectionId = sectionId;
        this.lessonId = lessonId;
        this.body = body;
        this.isClassroom = false;
        this.anonymous = anonymous;
    }
}
