/*
 * Bundles a Question with a Lesson, a UserReceipt and a Timezone.
 */
package com.pelrifen.alplib.models;

public class QuestionResult {

    public Question question;

    public Lesson lesson;

    public UserReceipt userReceipt;

    public Timezone timeZone;
}
