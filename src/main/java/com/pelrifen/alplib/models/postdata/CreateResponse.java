/*
 * Request body for a reply: the two-argument constructor sets body and anonymity and forces
 * isClassroom to false, while the empty one leaves all three null.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class CreateResponse {
    public String body;
    public Boolean isClassroom;
    public Boolean anonymous;

    public CreateResponse() {

    }

    public CreateResponse(String body, Boolean anonymous) {
        this.body = body;
        this.anonymous = anonymous;
        this.isClassroom = false;
    }
}
