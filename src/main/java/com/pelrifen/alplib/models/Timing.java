/*
 * Start and end held as strings; nothing checks that start precedes end.
 */
package com.pelrifen.alplib.models;

public class Timing {

    public String start;

    public String end;
}
