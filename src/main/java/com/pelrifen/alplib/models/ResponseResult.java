/*
 * Bundles a Response with a UserReceipt and a Timezone, in the same shape as QuestionResult.
 */
package com.pelrifen.alplib.models;

public class ResponseResult {

    public Response response;

    public UserReceipt userReceipt;

    public Timezone timeZone;
}
