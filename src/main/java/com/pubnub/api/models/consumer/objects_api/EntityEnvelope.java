package com.pubnub.api.models.consumer.objects_api;

import lombok.Getter;

/**
 * Basic structure of the response from Objects API
 */
public class EntityEnvelope<T> {
    /**
     * status is a primitive int, so it reads 0 when absent, while data may be null.
     */
    @Getter protected int status;
    @Getter protected T data;
}
