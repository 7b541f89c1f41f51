/*
 * A term's ids and name with a nested Session for its dates.
 */
package com.pelrifen.alplib.models;

public class Term {

    public String id;

    public String institutionId;

    public Session session;

    public String name;
}
