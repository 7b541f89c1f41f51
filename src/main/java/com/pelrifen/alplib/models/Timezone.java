/*
 * An id, a name and a standard offset, all kept as unparsed strings.
 */
package com.pelrifen.alplib.models;

public class Timezone {

    public String id;

    public String name;

    public String standardOffset;
}
