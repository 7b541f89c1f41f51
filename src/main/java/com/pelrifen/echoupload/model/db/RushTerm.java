/*
 * Stored term with start and end dates and a name, ordered by start date with the newest first.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushTableAnnotation;

import java.util.Date;

@RushTableAnnotation
public class RushTerm extends RushObject implements Comparable<RushTerm> {
    public Date startDate;
    public Date endDate;
    public String name;

    @Override
    public int compareTo(RushTerm another) {
        // The order is reversed because the other term's date is compared against this one. A null
        // startDate on either term throws.
        return another.startDate.compareTo(startDate);
    }
}
