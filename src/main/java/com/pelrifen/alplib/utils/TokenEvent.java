/*
 * Event object that carries an auth token string together with its source object, read back
 * through authToken().
 */
package com.pelrifen.alplib.utils;

import java.util.EventObject;

@SuppressWarnings("ALL")
public class TokenEvent extends EventObject {

    private String _authToken;

    public TokenEvent(Object source, String authToken) {
        super(source);
        _authToken = authToken;
    }

    public String authToken() {
        return _authToken;
    }

}
