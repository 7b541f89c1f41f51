/*
 * Stored course with a name, which RushSection sorts by, and an identifier.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;

public class RushCourse extends RushObject {
    public String name;
    public String identifier;
}
