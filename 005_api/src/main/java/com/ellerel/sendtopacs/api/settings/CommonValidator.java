/*
 * Validates client request data before it is used. It throws BadJsonException for an unparsed body
 * and FailedException with a translated message for anything else. validateSettings walks a whole
 * settings object in order: the null check, the station AET, each PACS device, then each worklist
 * device plus its scheduled AET when one is given. The first failure ends the walk, so nothing
 * after it is checked.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.BadJsonException;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;

import java.util.regex.Pattern;

/**
 * Checks of request data; each failure throws with a message for the client.
 */
public final class CommonValidator {

    /**
     * Tag text "gggg,eeee" in hex, e.g. "0010,0020".
     */
    private static final Pattern TAG = Pattern.compile("[0-9A-Fa-f]{4},[0-9A-Fa-f]{4}");

    private CommonValidator() {
    }

    /**
     * A request body that did not parse (ObjectUtils gives null) is refused.
     *
     * @return data
     */
    public static <T> T nullBadJsonFormat(T data) {
        // A null argument stands for the parse failure; the data itself is returned, so a call can
        // wrap the parse expression.
        if (data == null) {
            throw new BadJsonException(Language.translate("error.badJson", "Bad JSON format"));
        }
        return data;
    }

    public static void validateAdditionalTag(String tag) {
        // Null fails, as does any text that is not exactly four hex digits, a comma and four hex
        // digits: "0010,0020" passes, while "10,20" or "0010 0020" fails.
        if (tag == null || !TAG.matcher(tag).matches()) {
            throw new FailedException(Language.translate("error.badTag",
                    "Invalid tag %s, expected gggg,eeee", tag));
        }
    }

    /**
     * Station AET, then every PACS and worklist device: connection data, AE titles and charset.
     */
    public static void validateSettings(StationSettingsData data) {
        nullBadJsonFormat(data);
        validateAet("station", data.getStation().getAet());
        data.getPacsDevices().forEach(CommonValidator::validateDevice);
        for (WorklistDeviceData device : data.getWorklistDevices()) {
            validateDevice(device);
            // An empty scheduled AET is allowed and skipped; a non-empty one must be a valid AE
            // title, reported under the device description.
            if (!device.getScheduledAet().isEmpty()) {
                validateAet(device.getDescription(), device.getScheduledAet());
            }
        }
    }

    private static void validateDevice(BaseDeviceData device) {
        // The device's own valid() check runs first, so the AET and charset checks below only see
        // devices that passed it.
        if (!device.valid()) {
            throw new FailedException(Language.translate("error.badDevice",
                    "Device %s needs an AET, an address and a port", device.getDescription()));
        }
        validateAet(device.getDescription(), device.getAet());
        // A multi-valued charset lists its codes separated by backslashes.
        for (String code : device.getCharset().split("\\\\")) {
            if (!SOPCommonModule.CHARSET_OPTIONS.contains(code.trim())) {
                throw new FailedException(Language.translate("error.badCharset",
                        "Device %s has an unknown charset %s", device.getDescription(), device.getCharset()));
            }
        }
    }

    private static void validateAet(String name, String aet) {
        // The check runs on Common.getString(aet), while the message shows the raw value.
        if (!VRs.validVrAE(Common.getString(aet))) {
            throw new FailedException(Language.translate("error.badAet",
                    "Invalid AET of %s: %s", name, aet));
        }
    }
}
