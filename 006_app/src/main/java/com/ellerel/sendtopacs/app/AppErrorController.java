/*
 * Takes the place of Spring Boot's default error controller, so error responses are built by
 * Response.getError as JSON. It is built with fresh DefaultErrorAttributes and default
 * ErrorProperties rather than injected ones, and it adds the exception message to the inherited
 * error attributes. Requests to /error and exceptions thrown by this controller's own handler
 * methods both end in handleError, which picks a message and the status recorded on the request.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.utils.Common;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppErrorController extends BasicErrorController {

    public AppErrorController() {
        super(new DefaultErrorAttributes(), new ErrorProperties());
    }

    @Override
    protected ErrorAttributeOptions getErrorAttributeOptions(HttpServletRequest request, MediaType mediaType) {
        ErrorAttributeOptions options = ErrorAttributeOptions.defaults();
        return options.including(ErrorAttributeOptions.Include.MESSAGE);
    }

    @ExceptionHandler(Exception.class)
    @GetMapping(consumes = MediaType.ALL_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @PostMapping(consumes = MediaType.ALL_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> errors(Exception e, HttpServletRequest request) {
        // getStatus reads the status that the container stored on the request, and gives 500 when
        // none is stored. A 204 is passed through with no body instead of being turned into an
        // error message.
        HttpStatus status = getStatus(request);
        if (status == HttpStatus.NO_CONTENT) {
            return new ResponseEntity<>(status);
        }
        return handleError(e, request);
    }

    @GetMapping(value = "/error", produces = MediaType.APPLICATION_JSON_VALUE)
    @PostMapping(value = "/error", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> handleError(Exception e, HttpServletRequest request) {
        // The message comes from Response.getErrorMessage on the exception, else from the servlet
        // error message attribute on the request, else it is the literal "error". For example,
        // with no exception message and no attribute, the response carries "error" with the
        // request's status.
        String message = Response.getErrorMessage(e);
        if (Common.isEmpty(message)) {
            message = Common.getString(request.getAttribute(RequestDispatcher.ERROR_MESSAGE));
            if (message.isEmpty()) {
                message = "error";
            }
        }
        return Response.getError(message, getStatus(request));
    }
}
