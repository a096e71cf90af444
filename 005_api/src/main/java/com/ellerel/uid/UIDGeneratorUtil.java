package com.ellerel.uid;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates DICOM UIDs under the organisation root:
 * root.product.version.level[.index].process.sequence, digits and dots within 64 characters.
 */
public final class UIDGeneratorUtil {
    private static final String ROOT = "1.3.6.1.4.1.44316";
    private static final int STUDY_LEVEL = 1;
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

    /**
     * @param version a UID component: digits without a leading zero
     */
    public static String generateStudyUID(Product product, String version) {
        return build(product, version, STUDY_LEVEL + "");
    }

    public static String generateUID(Product product, String version, UIDLevel level, int index) {
        return build(product, version, level.code + "." + Math.abs((long) index));
    }

    private static String build(Product product, String version, String level) {
        long next = SEQUENCE.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000L));
        return ROOT + "." + product.id + "." + version + "." + level + "." + PROCESS + "." + next;
    }
}
