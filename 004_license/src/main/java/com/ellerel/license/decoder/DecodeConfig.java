package com.ellerel.license.decoder;

/**
 * Settings handed to LicenseDecoder by the host application. It declares no member: no key or
 * secret is passed to the decoder.
 */
public interface DecodeConfig {
}
