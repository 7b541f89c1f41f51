/*
 * Holds a user's profile, status, counters and key strings alongside a Timezone, with no logic;
 * timestamps stay as strings, and the Integer counters can be null when unset.
 */
package com.pelrifen.alplib.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of user
 *
 */
public class InstitutionUser {

    public String id;

    public String email;

    public String firstName;

    public String lastName;

    /**
     * Starts as an empty list, so callers can add roles without a null check unless the field is
     * reassigned.
     */
    public List<String> roles = new ArrayList<>();

    public String profileImageUrl;

    public Integer eulaVersion;

    public String institutionId;

    public String institutionName;

    public Timezone timeZone;

    public String status;

    public Integer invitationCount;

    public String createdAt;

    public String updatedAt;

    public String pubnubSubscribeKey;

    public String pubnubAuthKey;

    public String pubnubPublishKey;

    public String pubnubCipherKey;
}
