package com.ellerel.uid;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates DICOM UIDs under the organisation root:
 * root.product.version.level[.index].process.sequence, at most 64 characters, digits and dots.
 */
public final class UIDGeneratorUtil {
    private static final String ROOT = "1.3.6.1.4.1.44316";
    private static final int STUDY_LEVEL = 1;
    private static final int MAX_LENGTH = 64;
    /**
     * Tells processes apart that start in the same millisecond; 1 to 99999, so no leading zero.
     */
    private static final int PROCESS = new SecureRandom().nextInt(99999) + 1;
    /**
     * Milliseconds times 1000, raised by one on every call, so values never repeat in a process.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private UIDGeneratorUtil() {
    }

    public static String generateStudyUID(Product product, String version) {
        return build(product, version, STUDY_LEVEL + "");
    }

    public static String generateUID(Product product, String version, UIDLevel level, int index) {
        return build(product, version, level.code + "." + Math.abs((long) index));
    }

    private static String build(Product product, String version, String level) {
        long next = SEQUENCE.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000L));
        String uid = ROOT + "." + product.id + "." + component(version) + "." + level + "." + PROCESS + "." + next;
        if (uid.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("UID longer than 64 characters: " + uid);
        }
        return uid;
    }

    /**
     * A UID component is digits without a leading zero; anything else becomes "0".
     */
    private static String component(String value) {
        if (value == null || !value.matches("0|[1-9]\\d*")) {
            return "0";
        }
        return value;
    }
}
