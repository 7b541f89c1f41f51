/*
 * Wraps an array of lesson info objects under a single lessons field.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.LessonInfo;

@SuppressWarnings("unused")
public class LessonsWrapper {
    public LessonInfo[] lessons;
}
