package com.pelrifen.alplib.models.requests;

import java.util.List;

/**
 * Used by server to denote list returns.
 */
public class ListRequest<T> {
    public String status;
    public String message;
    /**
     * Null until populated; status and message travel alongside it.
     */
    public List<T> data;
}
