/*
 * Body with one fixed, package-private string field and nothing a caller can set.
 */
package com.pelrifen.alplib.models.postdata;

@SuppressWarnings("unused")
public class EmptyPostData {
    String emptyPostData = "empty post data";

    public EmptyPostData() {

    }
}
