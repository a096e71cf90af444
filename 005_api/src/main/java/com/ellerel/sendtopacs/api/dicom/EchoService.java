/*
 * Runs a DICOM C-ECHO against a remote node and turns the outcome into a small map for the client;
 * it also builds the connection settings that the echo uses. makeEcho first calls getConnection,
 * so invalid AETs, host or port escape as FailedException before any network call. Failures during
 * the echo itself are caught and reported as success=false with a translated message.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.EchoQuery;
import com.ellerel.dicom.ServiceUtils;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Language;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-ECHO to a remote node.
 */
public final class EchoService {
    private static final Logger LOG = LoggerFactory.getLogger(EchoService.class);

    /**
     * Upper bound passed to the echo query: 30000 ms, i.e. 30 seconds.
     */
    private static final long ECHO_TIMEOUT_MS = 30000L;

    private EchoService() {
    }

    /**
     * @return "success" and a "message" for the client
     * @throws FailedException when the AETs, host or port are not valid
     */
    public static Map<String, Object> makeEcho(EchoServiceData data) {
        LOG.debug("Echo:{}", data);
        // Built outside the try, so invalid connection data reaches the caller as FailedException
        // instead of being folded into the result map.
        ConnectionConfig config = getConnection(data.getLocalAet(), data.getRemoteAet(), data.getRemoteHost(),
                data.getRemotePort());

        // Insertion order keeps "success" ahead of "message" when the map is iterated.
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            boolean success = EchoQuery.query(config, ECHO_TIMEOUT_MS);
            result.put("success", success);
            result.put("message", success
                    ? Language.translate("echo.success", "Echo successful")
                    : Language.translate("echo.failed", "Echo failed"));
        } catch (Exception e) {
            // Any exception from the query, checked or unchecked, becomes success=false; the
            // message fills its %s with the exception text.
            LOG.error("Echo failed:{}", data, e);
            result.put("success", false);
            result.put("message", Language.translate("echo.error", "Echo failed: %s",
                    ServiceUtils.getExceptionMessage(e)));
        }
        LOG.debug("Echo result:{}", result);
        return result;
    }

    /**
     * The station's connection to a remote node (echo, find, store).
     *
     * @throws FailedException when the AETs, host or port are not valid
     */
    public static ConnectionConfig getConnection(String localAet, String remoteAet, String remoteHost, int remotePort) {
        ConnectionConfig config = new ConnectionConfig();
        try {
            config.setLocalAET(localAet);
            config.setRemoteAET(remoteAet);
            config.setRemoteHost(remoteHost);
            config.setRemotePort(remotePort);
            // Each connection built here carries the station's implementation class UID and
            // version name, whatever the caller uses it for.
            config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
            config.setImplVersionName(ConfigConstants.IMPLEMENTATION_VERSION);
        } catch (DicomToolServiceException e) {
            // Only the message is kept; the checked setter exception is rethrown unchecked.
            throw new FailedException(e.getMessage());
        }
        return config;
    }
}
