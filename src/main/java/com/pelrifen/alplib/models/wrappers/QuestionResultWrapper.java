/*
 * Holder for paged question search results: total, count, an untyped page number and the result
 * list, which starts null.
 */
package com.pelrifen.alplib.models.wrappers;

import com.pelrifen.alplib.models.QuestionResult;

import java.util.List;

// POJO Class for Question search results.
@SuppressWarnings("unused")
public class QuestionResultWrapper {
    public Integer total;
    public Integer num;
    public Object pageNumber;
    public List<QuestionResult> results = null;
}
