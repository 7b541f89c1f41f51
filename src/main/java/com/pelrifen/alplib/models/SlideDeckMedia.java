/*
 * Media entry whose media is a SlideMedia, alongside owner names, a status string, an institution
 * id and a Timezone; updatedAt is kept as text.
 */
package com.pelrifen.alplib.models;

public class SlideDeckMedia {

    public String id;

    public String mediaId;

    public String mediaType;

    public SlideMedia media;

    public String name;

    public String status;

    public String userId;

    public String userFirstName;

    public String userLastName;

    public String institutionId;

    public Timezone timeZone;

    public String updatedAt;
}
