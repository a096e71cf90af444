package com.ellerel.utils;

import lombok.Getter;
import lombok.ToString;

/**
 * Reply of HttpRequests.makeGet: the body ("" when nothing answered)
 */
@Getter
@ToString
public class HttpResponseData {
    private final String message;

    public HttpResponseData(String message) {
        this.message = Common.getString(message);
    }
}
