// Stands in for dcm4che's org.dcm4che3.util.TagUtils (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.util;

public final class TagUtils {

    private TagUtils() {
    }

    /** The low 16 bits as four upper-case hex digits, e.g. 0xA700 gives "A700". */
    public static String shortToHexString(int n) {
        return String.format("%04X", n & 0xFFFF);
    }
}
