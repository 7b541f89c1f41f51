/*
 * Plain holder for an auth token with its user, institution and domain strings.
 */
package com.pelrifen.echoupload.model;

public class AuthTokenObject {
    public String token;
    public String userId;
    public String institutionId;
    public String domain;
}
