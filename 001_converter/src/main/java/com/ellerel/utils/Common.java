/*
 * Null-safe conversions shared by the utils: emptiness checks, strings, numbers taken from JSON
 * values or text, and lookups in JSON maps. The map getters pass getMapObject, which accepts a
 * null map, into getString or getNumber. A missing key, a null map or a value that does not parse
 * therefore gives "" or 0 instead of an exception.
 */
package com.ellerel.utils;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe helpers for strings, numbers and JSON maps
 */
public final class Common {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One SecureRandom serves every randomAlphaNumeric call, so each call does not seed a new
     * generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Common() {
    }

    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Path value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Numbers as they come from JSON or as text ("128000", " 25 ", "12.48"); anything else is 0.
     */
    private static Number getNumber(Object value) {
        // A number Jackson already parsed (Integer, Long, Double) is used as it is, so getInt on
        // 12.48 truncates through intValue to 12.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return 0;
        }
        // Trimming lets " 25 " parse as 25, and BigDecimal also accepts "12.48"; text such as
        // "abc" throws and ends as 0 in the catch.
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(Object value) {
        return getNumber(value).intValue();
    }

    public static double getDouble(String value) {
        return getNumber(value).doubleValue();
    }

    /**
     * JSON true (or the text "true", any case) gives true; anything else false.
     */
    public static boolean getBoolean(Object value) {
        return Boolean.parseBoolean(getString(value).trim());
    }

    public static String randomAlphaNumeric(int length) {
        // Math.max stops a negative length from throwing in the StringBuilder constructor; the
        // loop then runs zero times and the result is "".
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits through
            // nextInt(62).
            builder.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return builder.toString();
    }

    public static Object getMapObject(Map<String, Object> map, String key) {
        // Map.get also returns null for a missing key, so a null map and an absent key both become
        // "" or 0 in the typed getters.
        return map == null ? null : map.get(key);
    }

    public static String getMapStringValue(Map<String, Object> map, String key) {
        return getString(getMapObject(map, key));
    }

    public static int getMapIntValue(Map<String, Object> map, String key) {
        return getNumber(getMapObject(map, key)).intValue();
    }

    public static long getMapLongValue(Map<String, Object> map, String key) {
        return getNumber(getMapObject(map, key)).longValue();
    }

    public static double getMapDoubleValue(Map<String, Object> map, String key) {
        return getNumber(getMapObject(map, key)).doubleValue();
    }
}
