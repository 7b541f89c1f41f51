/*
 * Describes a media item and its owner, nesting a MediaStatus and a Timezone; the status field
 * here is a plain string, separate from that nested object.
 */
package com.pelrifen.alplib.models;

public class MediaInfo {

    public String id;

    public String captureOccurrenceId;

    public String mediaType;

    public MediaStatus media;

    public String name;

    public String status;

    public String userId;

    public String userFirstName;

    public String userLastName;

    public String institutionId;

    public Timezone timeZone;

    public String createdAt;

    public String updatedAt;
}
