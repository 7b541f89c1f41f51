/*
 * Linked to a question through questionId, with author names, a like count and boxed hidden,
 * anonymous and endorsed flags that may be null.
 */
package com.pelrifen.alplib.models;

public class Response {

    public String id;

    public String body;

    public String authorId;

    public String authorFirstName;

    public String authorLastName;

    public Integer likeCount;

    public Boolean hidden;

    public Boolean anonymous;

    public Boolean isEndorsed;

    public String questionId;

    public String createdAt;

    public String updatedAt;
}
