/*
 * Specializes the envelope so its data is a list and adds a total count plus next and previous
 * cursor strings. nextPage and previousPage wrap those cursors in PNPage types for requesting
 * neighboring pages.
 */
package com.pubnub.api.models.consumer.objects_api;

import com.pubnub.api.models.consumer.objects.PNPage;

import java.util.List;

import lombok.Getter;

public class EntityArrayEnvelope<T> extends EntityEnvelope<List<T>> {
    @Getter protected Integer totalCount;
    @Getter protected String next;
    @Getter protected String prev;

    /**
     * Wraps whatever next cursor is stored, including null.
     */
    public PNPage nextPage() {
        return new PNPage.PNNext(this.next);
    }

    public PNPage previousPage() {
        return new PNPage.PNPrev(this.prev);
    }

    @Override
    public String toString() {
        // Prints only the paging fields and leaves out the inherited status and data.
        return "EntityArrayEnvelope(" +
                "totalCount=" + getTotalCount() +
                ", next=" + getNext() +
                ", prev=" + getPrev() +
                ')';
    }
}
