package com.ellerel.license.server.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * License server JSON answer: an error message, or the new license text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BaseRegisterResponseData(String message, String licenseData) {
}
