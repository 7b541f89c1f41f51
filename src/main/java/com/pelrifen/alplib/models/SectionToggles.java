/*
 * Eight switches as boxed Booleans, so each can be null, distinct from false; nothing here
 * supplies defaults.
 */
package com.pelrifen.alplib.models;

public class SectionToggles {

    public Boolean discussions;

    public Boolean activities;

    public Boolean contentDownloads;

    public Boolean publicLinks;

    public Boolean allowAnonymousPosting;

    public Boolean outOfTermContentAccess;

    public Boolean outOfTermContentDownloads;

    public Boolean hideUncaptionedVideo;
}
