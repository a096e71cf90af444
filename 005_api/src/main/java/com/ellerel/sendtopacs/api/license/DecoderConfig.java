package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.decoder.DecodeConfig;

/**
 * The station's license decoder settings. It carries no key: the decoder cannot verify a private
 * license part, so such a license leaves the station in DEMO.
 */
public class DecoderConfig implements DecodeConfig {
}
