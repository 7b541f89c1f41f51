/*
 * Pairs one question result with the list of its responses.
 */
package com.pelrifen.echoupload.model;

import com.pelrifen.alplib.models.QuestionResult;
import com.pelrifen.alplib.models.ResponseResult;

import java.util.ArrayList;
import java.util.List;

public class QuestionWithResponses {
    public QuestionResult questionData;
    public List<ResponseResult> responses;

    /**
     * Only responses is set here, and questionData stays null until it is assigned.
     */
    public QuestionWithResponses() {
        responses = new ArrayList<ResponseResult>();
    }
}
