/*
 * Builds the JSON error responses used by the web layer. Each response is a map with a timestamp,
 * numeric status, reason phrase and message. The HTTP status is 403 only for forbidden cases and
 * 200 for every other error, so clients tell errors apart by the body. Expected application
 * exceptions are not logged with a stack trace.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.sendtopacs.api.exception.ForbidException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Error responses
 */
public final class Response
{
    private static final Logger LOG = LoggerFactory.getLogger(Response.class);
    /**
     * Matched by simple class name, so any class with one of these names counts, whatever its
     * package.
     */
    private static final List<String> KNOWN_ERRORS = Arrays.asList("BadJsonException", "ForbidException",
            "FailedException", "IllegalArgumentException");

    private Response()
    {
        //
    }

    /**
     * Return generic error response
     * @param e
     * @return
     */
    public static ResponseEntity<Object> getError(Throwable e)
    {
        // Only ForbidException changes the status; every other throwable is answered with 200.
        var status = HttpStatus.OK;
        if (e instanceof ForbidException)
        {
            status = HttpStatus.FORBIDDEN;
        }
        printError(e);
        return new ResponseEntity<>(getErrorResponse(e.getMessage(), status), status);
    }

    /**
     * Get generic error response
     * @param message
     * @param status
     * @return
     */
    public static ResponseEntity<Object> getError(String message, HttpStatus status)
    {
        LOG.error(message);
        // Any status other than 403 is replaced by 200, so 404 and 405 are never sent as such.
        if (status != HttpStatus.FORBIDDEN)
        {
            status = HttpStatus.OK;
        }
        return new ResponseEntity<>(getErrorResponse(message, status), status);
    }

    /**
     * Print error in log
     * @param e
     */
    public static void printError(Throwable e)
    {
        if (e == null)
        {
            return;
        }
        // Known errors are skipped here; any other throwable is logged with its stack trace.
        if (!KNOWN_ERRORS.contains(e.getClass().getSimpleName()))
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Get error message from exception
     * @param e
     * @return
     */
    public static String getErrorMessage(Throwable e)
    {
        if (e == null)
        {
            return "";
        }
        // String.valueOf turns a null message into "null", which is then replaced by the class
        // name, so a bare NullPointerException yields "NullPointerException".
        String message = String.valueOf(e.getMessage());
        if ("null".equals(message))
        {
            message = e.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Get response for error - simplified SpringBoot response
     * @param message
     * @param status
     * @return
     */
    public static Map<String, Object> getErrorResponse(String message, HttpStatus status)
    {
        // A LinkedHashMap keeps the fields in insertion order in the JSON.
        Map<String, Object> data = new LinkedHashMap<>(1);
        data.put("timestamp", System.currentTimeMillis());
        data.put("status", status.value());
        data.put("error", status.getReasonPhrase());
        data.put("message", message);
        return data;
    }

}
