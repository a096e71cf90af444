package com.ellerel.license.server.types;

/**
 * HTTP status and the (un-gzipped) body of a license server response.
 */
public record LicenseServerResponseData(int status, String body) {
}
