/*
 * Holds institution fields plus a Timezone; the admin and instructor flags are boxed Booleans that
 * may be null.
 */
package com.pelrifen.alplib.models;

public class Institution {

    public String institutionId;

    public String institutionImageUrl;

    public String institutionName;

    public String userId;

    public Boolean isAdmin;

    public Boolean isInstructor;

    public Timezone timeZone;
}
