/*
 * Builds study, series and image UIDs through UIDGeneratorUtil from the product name and a numeric
 * version taken from ConfigConstants.SOFTWARE_VERSION. getVersion removes every dot and parses the
 * remainder as an int, so 1.2.3 becomes 123 and 01.5 becomes 15. An empty, non-numeric or
 * int-overflowing remainder is logged and replaced by 0. The version is recomputed on every call.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DicomUID {
    private static final Logger LOG = LoggerFactory.getLogger(DicomUID.class);
    private static final Pattern DOT = Pattern.compile("\\.");

    private DicomUID() {
    }

    private static String getVersion() {

        String version = ConfigConstants.SOFTWARE_VERSION;

        try {
            return Integer.valueOf(DOT.matcher(version).replaceAll("")).toString();
        } catch (NumberFormatException ex) {
            LOG.error("Unknown version to generate UID:{}", version, ex);
        }

        return "0";
    }

    public static String getStudyUID() {
        return UIDGeneratorUtil.generateStudyUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion());
    }

    /**
     * The index goes unchanged to generateUID with the SERIES level; no range check is made here.
     */
    public static String getSeriesUID(int seriesIndex) {
        return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(), UIDLevel.SERIES,
                seriesIndex);
    }

    /**
     * Same as getSeriesUID but at the IMAGE level.
     */
    public static String getImageUID(int imageIndex) {
        return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(), UIDLevel.IMAGE, imageIndex);
    }
}
