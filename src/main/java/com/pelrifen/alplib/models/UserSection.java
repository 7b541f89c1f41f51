/*
 * Joins a user to a section with term, course and institution ids; role and sectionType are
 * free-form strings.
 */
package com.pelrifen.alplib.models;

public class UserSection {

    public String id;

    public String userId;

    public String sectionId;

    public String sectionNumber;

    public String institutionId;

    public String termId;

    public String courseId;

    public String role;

    public String sectionType;

    public String createdAt;

    public String updatedAt;
}
