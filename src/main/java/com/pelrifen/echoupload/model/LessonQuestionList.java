/*
 * Pairs a lesson ID with a list of that lesson's question results.
 */
package com.pelrifen.echoupload.model;

import com.pelrifen.alplib.models.QuestionResult;

import java.util.ArrayList;

public class LessonQuestionList {
    public String LessonId;
    public ArrayList<QuestionResult> QuestionList;

    /**
     * Starts with an empty ID and an empty list, so neither field is null.
     */
    public LessonQuestionList() {
        LessonId = "";
        QuestionList = new ArrayList<QuestionResult>();
    }

    /**
     * Keeps the given list by reference, and a null argument stays null.
     */
    public LessonQuestionList(String lessonId, ArrayList<QuestionResult> questionList) {
        this.LessonId = lessonId;
        this.QuestionList = questionList;
    }
}
