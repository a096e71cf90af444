/*
 * Turns exceptions raised while handling web requests into the JSON error body built by Response.
 * Any throwable without a more specific handler goes through handleAllExceptions. Unknown routes
 * and unsupported HTTP methods override hooks of ResponseEntityExceptionHandler and pass their
 * message with 404 or 405. Response.getError keeps only 403, so both of those reach the client as
 * status 200.
 */
package com.ellerel.sendtopacs.app;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Convert exceptions to generic error responses
 */
@EnableWebMvc
@ControllerAdvice
public class ExceptionController extends ResponseEntityExceptionHandler
{

    /**
     * ForbidException becomes 403; every other exception becomes 200 with the error body.
     */
    @ExceptionHandler(value = { Throwable.class })
    @ResponseBody
    public final ResponseEntity<Object> handleAllExceptions(Exception e, WebRequest request)
    {
        return Response.getError(e);
    }

    @Override
    protected ResponseEntity<Object> handleNoHandlerFoundException(NoHandlerFoundException e, HttpHeaders headers,
            HttpStatusCode status, WebRequest request)
    {
        // Response.getError turns this 404 into 200, in both the body and the response.
        return Response.getError(e.getMessage(), HttpStatus.NOT_FOUND);
    }

    @Override
    protected ResponseEntity<Object> handleHttpRequestMethodNotSupported(HttpRequestMethodNotSupportedException e,
            HttpHeaders headers, HttpStatusCode status, WebRequest request)
    {
        return Response.getError(e.getMessage(), HttpStatus.METHOD_NOT_ALLOWED);
    }
}
