/*
 * Sends requests to the licence server and turns the replies into licence text or exceptions.
 * Every request starts as a map of short keys filled by addSoftwareInfo. Each call then adds its
 * own keys, serializes the map to JSON and posts it through Server.makePOST. Activation and the
 * online check pass the response to getResponseLicense, which throws on a body that does not parse
 * or on a status other than 200 or 204. sendMessage and statisticUpdate log network and server
 * failures instead of throwing, although statisticUpdate still throws when the licence does not
 * allow statistics. Only activateLicense is synchronized, so concurrent activations run one at a
 * time while the other calls may overlap.
 */
package com.ellerel.license.server;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.runners.types.StatisticData;
import com.ellerel.license.server.types.BaseRegisterResponseData;
import com.ellerel.license.server.types.LicenseServerResponseData;
import com.ellerel.license.service.License;
import com.ellerel.license.service.types.LicenseData;
import com.ellerel.license.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseRequest {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseRequest.class);
    /**
     * Status code that sendErrorMessage sends under the "st" key.
     */
    public static final int STATUS_ERROR = 0x02;
    private static final String PLEASE_CHECK_LICENSE = "please check license server settings and availability";

    private LicenseRequest() {
    }

    /**
     * Rejects a serial that CommonUtils.isEmpty reports as empty, or that License.validSerial does
     * not accept for the given software. It logs the serial and throws LicenseException before any
     * network call is made.
     */
    private static void validateActivationData(String serial, String software) {
        if (CommonUtils.isEmpty(serial) || !License.validSerial(software, serial)) {
            LOG.error("Invalid serial {}", serial);
            throw new LicenseException("Invalid serial: " + serial);
        }
    }

    public static synchronized String activateLicense(String serial, License license) {
        LOG.debug("Register/activate");

        // Validation runs first, so an invalid serial never reaches the server.
        validateActivationData(serial, license.getSoftware());
        Map<String, Object> requestData = new HashMap<>();
        addSoftwareInfo(requestData, license);
        // Must come after addSoftwareInfo, which puts the stored licence serial under "ss". This
        // put replaces it with the trimmed serial the caller is activating.
        requestData.put("ss", serial.trim());

        LicenseServerResponseData result = Server.makePOST(license.getUrl(), CommonUtils.stringJson(requestData));
        // makePOST returns an empty body for a 204 or a reply with no content, so both cases end
        // activation with an exception here instead of reaching JSON parsing.
        if (CommonUtils.isEmpty(result.body())) {
            LOG.error("Empty response with status: {}", result.status());
            throw new LicenseException("Empty license server response, " + PLEASE_CHECK_LICENSE);
        }

        return getResponseLicense(result);
    }

    /**
     * Parses the body as BaseRegisterResponseData and returns its licenseData. A null parse result
     * throws. A status outside 200/204 throws with the server's message when one was sent, and
     * with a generic text otherwise; for example, a 500 whose body carries a message surfaces that
     * message to the caller.
     */
    private static String getResponseLicense(LicenseServerResponseData result) {
        BaseRegisterResponseData registerData = CommonUtils.parseJson(result.body(), BaseRegisterResponseData.class);
        if (registerData == null) {
            LOG.error("Bad response with status: {}", result.status());
            throw new LicenseException("Bad license server response, " + PLEASE_CHECK_LICENSE);
        }

        // returned error status
        if (Server.isBadStatus(result.status())) {
            if (!CommonUtils.isEmpty(registerData.message())) {
                LOG.error("License server received:{}", registerData.message());
                throw new LicenseException(registerData.message());
            }
            LOG.error("License server received bad status:{}", registerData);
            throw new LicenseException("Bad license server response status, " + PLEASE_CHECK_LICENSE);
        }

        // valid response
        return registerData.licenseData();
    }

    /**
     * Reports a failure to the server with status STATUS_ERROR. As in sendMessage, a
     * LicenseException from the POST is only logged.
     */
    public static void sendErrorMessage(String message, License license, LicenseData data) {
        sendMessage(STATUS_ERROR, message, license, data);
    }

    /**
     * Adds the pair only when value is non-empty, so an empty LicenseData field leaves the value
     * from addSoftwareInfo in place. value must not be null, because isEmpty is called on it
     * directly.
     */
    private static void addRequestParameter(Map<String, Object> requestData,
        String key,
        String value
    ) {
        if (!value.isEmpty()) {
            requestData.put(key, value);
        }
    }

    /**
     * Posts a status code and a trimmed message together with the identity keys, and never returns
     * anything to the caller.
     */
    public static void sendMessage(int status, String message, License license, LicenseData data) {
        LOG.debug("Send message");
        Map<String, Object> requestData = new HashMap<>();
        addSoftwareInfo(requestData, license);

        // When data is given, its non-empty serial, software, host and product ID overwrite the
        // "ss", "s", "h" and "p" values that addSoftwareInfo just set from the running licence and
        // machine.
        if (data != null) {
            addRequestParameter(requestData, "ss", data.getSerial());
            addRequestParameter(requestData, "s", data.getSoftware());
            addRequestParameter(requestData, "h", data.getHost());
            addRequestParameter(requestData, "p", data.getProductID());
        }

        requestData.put("st", status);
        requestData.put("ms", CommonUtils.getString(message).trim());

        LicenseServerResponseData result;
        // A LicenseException from makePOST (missing URL or data, network failure) is logged and
        // swallowed, so sending a report never interrupts the caller.
        try {
            result = Server.makePOST(license.getUrl(), CommonUtils.stringJson(requestData));
        } catch (LicenseException e) {
            LOG.error("Send message error", e);
            return;
        }

        // on error status just log it
        if (Server.isBadStatus(result.status())) {
            if (!CommonUtils.isEmpty(result.body())) {
                BaseRegisterResponseData registerData = CommonUtils.parseJson(result.body(),
                    BaseRegisterResponseData.class);
                if (registerData != null && !CommonUtils.isEmpty(registerData.message())) {
                    LOG.error(registerData.message());
                    return;
                }
            }
            LOG.error("Bad response: {}", result.status());
        }
    }

    /**
     * Asks the server for updated licence data. Demo licences and licences without the online flag
     * throw before any request is sent. Returns "" when the server answers 204, and otherwise the
     * licence text from getResponseLicense.
     */
    public static String onlineCheck(License license) {
        LOG.debug("Check online");

        if (license.getData().isDemo()) {
            LOG.error("DEMO license not allows Online check");
            throw new LicenseException("DEMO license not allows Online check");
        }
        if (!license.getData().isOnline()) {
            LOG.error("Try run online check, but license do not have this feature enabled");
            throw new LicenseException("Online check is not enabled");
        }

        Map<String, Object> requestData = new HashMap<>();
        // "o" set to true marks the request as an online check. addSoftwareInfo adds the identity
        // keys after it.
        requestData.put("o", true);
        addSoftwareInfo(requestData, license);
        LicenseServerResponseData result = Server.makePOST(license.getUrl(), CommonUtils.stringJson(requestData));
        // makePOST already returns an empty body for 204. This check makes sure that body is never
        // handed to getResponseLicense for parsing.
        if (result.status() == 204) {
            // just no new content
            return "";
        }

        // returned new license data
        return getResponseLicense(result);
    }

    /**
     * Posts connection statistics to the licence's statistic URL. The demo and disabled checks
     * throw to the caller. After them, a LicenseException is only logged, and any licence returned
     * in the body is checked but discarded.
     */
    public static void statisticUpdate(License license, StatisticData statisticConnections) {
        LOG.debug("Send statistic");

        if (license.getData().isDemo()) {
            LOG.error("DEMO license not allows send statistic");
            throw new LicenseException("DEMO license not allows send statistic");
        }
        // A getStatisticUpdate value of zero or less means the feature is turned off.
        if (license.getData().getStatisticUpdate() <= 0) {
            LOG.error("Try send statistic, but license do not have this feature enabled");
            throw new LicenseException("Send statistic is not enabled");
        }

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("stc", statisticConnections);
        addSoftwareInfo(requestData, license);

        try {
            LicenseServerResponseData result = Server.makePOST(license.getStatUrl(), CommonUtils.stringJson(requestData));
            if (result.status() == 204) {
                // just ok
                return;
            }
            // returned new license data
            getResponseLicense(result);
        } catch (LicenseException e) {
            LOG.error("Send statistic error", e);
        }
    }

    /**
     * Puts the shared identity keys. API version "2.0" is always added. When a licence is given,
     * it also adds the licence's software, version, release date, stored serial, XML hash and
     * instance ID, plus host, process ID and OS info from MyPCData. Callers that need a different
     * "ss", "s", "h" or "p" must put those keys after this call.
     */
    private static void addSoftwareInfo(Map<String, Object> requestData, License license) {
        requestData.put("api", "2.0");
        if (license != null) {
            requestData.put("s", license.getSoftware());
            requestData.put("vr", license.getVersion());
            requestData.put("rd", license.getReleaseDate());
            requestData.put("ss", license.getData().getSerial());
            requestData.put("fh", license.getXmlHash());
            requestData.put("ih", license.getInstanceId());
            requestData.put("h", MyPCData.getHost());
            requestData.put("p", MyPCData.getPid());
            requestData.put("ii", MyPCData.osInfo());
        }
    }
}
