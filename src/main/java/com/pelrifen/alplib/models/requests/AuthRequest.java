/*
 * Token data fields: access and refresh tokens, token type and expiry value.
 */
package com.pelrifen.alplib.models.requests;

@SuppressWarnings("unused")
public class AuthRequest {
    public String access_token;
    public int expires_in;
    public String token_type;
    public String refresh_token;
}
