/*
 * Stored slide deck that keeps its slides in a Rush list of RushSlide, which starts empty.
 */
package com.pelrifen.echoupload.model.db;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.annotations.RushList;

import java.util.ArrayList;
import java.util.List;

public class RushSlideDeck extends RushObject {
    @RushList(classType = RushSlide.class)
    public List<RushSlide> slides = new ArrayList<>();
}
