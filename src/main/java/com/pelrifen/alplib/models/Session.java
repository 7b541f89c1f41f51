/*
 * Start and end dates held as strings, with no parsing or ordering check.
 */
package com.pelrifen.alplib.models;

public class Session {

    public String startDate;

    public String endDate;
}
