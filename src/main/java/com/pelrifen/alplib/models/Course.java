/*
 * Six public string fields, an id, linking ids and names; it carries no logic.
 */
package com.pelrifen.alplib.models;

public class Course {

    public String id;

    public String institutionId;

    public String organizationId;

    public String departmentId;

    public String courseName;

    public String courseIdentifier;
}
