/*
 * Holds a lesson's ids, names and text, a Timing window and a Timezone; shouldStreamLive is a
 * boxed Boolean, so null is distinct from false.
 */
package com.pelrifen.alplib.models;

public class Lesson {

    public String id;

    public String sectionId;

    public String name;

    public String displayName;

    public String publishableVideoId;

    public String publishableSlideDeckId;

    public String captureOccurrenceId;

    public String info;

    public Boolean shouldStreamLive;

    public Timing timing;

    public Timezone timeZone;

    public String createdAt;

    public String updatedAt;
}
