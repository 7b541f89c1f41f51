/*
 * Per-user state for an item named by associationId and associationType; bookmarked, liked, read
 * and position are boxed, so each may be null.
 */
package com.pelrifen.alplib.models;

public class UserReceipt {

    public String userId;

    public Boolean bookmarked;

    public String associationId;

    public String associationType;

    public String sectionId;

    public String createdAt;

    public String updatedAt;

    public Boolean liked;

    public Integer position;

    public Boolean read;
}
