/*
 * Static helpers used across the DICOM code: null-and-empty tests for strings, arrays, maps,
 * collections, paths and dcm4che attribute sets, null-tolerant string conversion, file existence
 * checks and deletion, forced skipping in an InputStream, and removal of blank tags from an
 * Attributes object. The methods keep no state, and the class cannot be instantiated.
 */
package com.ellerel.dicom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModuleUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ModuleUtils.class);

    private ModuleUtils() {
    }

    /**
     * Only null or zero length counts as empty here, so " " gives false, whereas isEmpty(String)
     * trims it and gives true.
     */
    public static boolean isEmptyNoTrim(final String value) {
        return (value == null) || value.isEmpty();
    }

    public static boolean isEmpty(final String value) {
        if (value == null) {
            return true;
        }
        if (value.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(final int[] value) {
        return (value == null) || value.length == 0;
    }

    public static boolean isEmpty(final Map<?, ?> value) {
        return (value == null) || value.isEmpty();
    }

    public static boolean isEmpty(final Collection<?> value) {
        return (value == null) || value.isEmpty();
    }

    public static boolean isEmpty(final File filePath) {
        return (filePath == null) || filePath.toString().isEmpty();
    }

    public static boolean isEmpty(final Path filePath) {
        return (filePath == null) || filePath.toString().isEmpty();
    }

    public static boolean isEmpty(final Attributes value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

    public static boolean isEmpty(final Sequence value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

    /**
     * Returns false at the first value that is neither null nor blank; a null array, no arguments
     * or all-blank values give true, e.g. ("", " ", "x") returns false on "x".
     */
    public static boolean isEmpty(final String... values) {
        if (values != null && values.length > 0) {
            for (String value : values) {
                if (!isEmpty(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses String.valueOf without trimming, unlike the String overload below; null becomes "".
     */
    public static String getString(Object data) {
        if (data != null) {
            return String.valueOf(data);
        }
        return "";
    }

    public static String getString(String item) {
        if (item == null) {
            return "";
        }
        return item.trim();
    }

    public static boolean fileExist(final File filePath) {
        if (!isEmpty(filePath)) {
            return filePath.exists();
        }
        return false;
    }

    /**
     * A null, empty or absent file is ignored, and a failed delete is logged rather than thrown.
     */
    public static void deleteFile(final File filePath) {
        if (fileExist(filePath)) {
            try {
                Files.deleteIfExists(filePath.toPath());
            } catch (Exception e) {
                LOG.error("Failed to delete:{}", filePath, e);
            }
        }
    }

    public static int substringCount(final String data, final String strFind) {
        // strFind is a regular expression, and limit -1 keeps trailing empty pieces, so the result
        // is the piece count: "a,b," split on "," gives ["a","b",""], length 3; a null data throws
        // NullPointerException.
        return data.split(strFind, -1).length;
    }

    public static <T> String getMapStringValue(final Map<T, ?> data, final T key) {
        // data must not be null; a missing key and a null value both yield "", and other values
        // come back untrimmed.
        final String value = getString(data.get(key));
        if (!value.isEmpty()) {
            return value;
        }
        return "";
    }

    /**
     * True only when array and list are both non-empty and every array element is in the list; an
     * empty array gives false.
     */
    public static boolean arrayContainsValuesFromList(final String[] array, final List<String> list) {
        if (array != null && array.length != 0) {
            if (!isEmpty(list)) {
                for (String item : array) {
                    if (!list.contains(item)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static void skip(InputStream is, long n) throws IOException {
        // Fails before consuming anything when available() reports fewer than n bytes.
        long available = is.available();
        if (available < n) {
            throw new IOException("Trying to seek data " + n + ", available " + available);
        }
        while (n > 0) {
            long skipped = is.skip(n);
            if (skipped > 0) {
                n -= skipped;
            } else {
                // skip() made no progress; fall back to reading a single byte
                if (is.read() == -1) {
                    // End of stream ends the loop quietly, leaving the rest of n unskipped with no
                    // error.
                    break;
                }
                n--;
            }
        }
    }

    public static void clearEmptyTags(final Attributes tags, final Integer... tagsToClear) {
        if (tagsToClear != null && tagsToClear.length > 0) {
            for (Integer tag : tagsToClear) {
                // The "" default makes an absent tag count as blank, so remove is called for it
                // too; tags must not be null.
                if (tags.getString(tag, "").trim().isEmpty()) {
                    tags.remove(tag);
                }
            }
        }
    }

}
