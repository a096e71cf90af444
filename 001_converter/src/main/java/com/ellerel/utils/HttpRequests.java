/*
 * Sends GET requests through one shared HTTP/1.1 client and wraps the body in HttpResponseData.
 * Every failure path returns an empty body, so callers check the message and never catch.
 */
package com.ellerel.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpRequests {

    private static final Logger LOG = LoggerFactory.getLogger(HttpRequests.class);

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    private HttpRequests() {
    }

    /**
     * A failed request (nothing listening, timeout) gives an empty message.
     */
    public static HttpResponseData makeGet(String url) {
        try {
            // URI.create throws on a malformed url, and the generic catch turns that into an empty
            // reply as well; the 10 s timeout limits the wait for the response.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            return new HttpResponseData(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers can still see it; the
            // method then falls through to the empty reply.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.debug("Get failed:{} {}", url, e.toString());
        }
        return new HttpResponseData("");
    }
}
