package com.ellerel.license.util;

import java.util.regex.Pattern;

/**
 * Local form checks of serial numbers, run before a serial is sent to the license server. They
 * only check the form; the server decides whether a serial is valid.
 */
public final class SerialUtils {

    /**
     * Three to eight groups of 4 to 8 letters or digits joined by "-", e.g. "AB12-CD34-EF56".
     */
    private static final Pattern SERIAL = Pattern.compile("[A-Za-z0-9]{4,8}(-[A-Za-z0-9]{4,8}){2,7}");

    /**
     * A camera serial is one group of 6 to 20 letters or digits, e.g. "CAM123456".
     */
    private static final Pattern CAMERA_SERIAL = Pattern.compile("[A-Za-z0-9]{6,20}");

    private SerialUtils() {
    }

    public static boolean validSerial(String serial) {
        return !CommonUtils.isEmpty(serial) && SERIAL.matcher(serial.trim()).matches();
    }

    /**
     * A non-empty serial without "-" is in camera form; validSerialCamera then checks it.
     */
    public static boolean isCameraSerial(String serial) {
        return !CommonUtils.isEmpty(serial) && !serial.contains("-");
    }

    public static boolean validSerialCamera(String serial) {
        return !CommonUtils.isEmpty(serial) && CAMERA_SERIAL.matcher(serial.trim()).matches();
    }
}
