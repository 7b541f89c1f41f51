/*
 * Question body with its author names, like and response counts, and hidden and anonymous flags;
 * the counts and flags are boxed, so any of them may be null.
 */
package com.pelrifen.alplib.models;

public class Question {

    public String id;

    public String sectionId;

    public String body;

    public String authorId;

    public String authorFirstName;

    public String authorLastName;

    public Integer likeCount;

    public Boolean hidden;

    public Boolean anonymous;

    public String lessonId;

    public Integer responseCount;

    public String createdAt;

    public String updatedAt;
}
