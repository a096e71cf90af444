/*
 * Converts between JSON text and Java objects with one shared ObjectMapper that ignores unknown
 * properties. Every parse method passes through the private JavaType overload. That overload
 * returns null for blank text or any parse failure and logs the text at debug level. Writing
 * returns "" when it fails.
 */
package com.ellerel.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON reading and writing; bad input gives null instead of an exception
 */
public final class ObjectUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectUtils.class);

    /**
     * A reusable type token that makes parseJsonMap produce a HashMap; nested JSON objects arrive
     * as maps, which is the shape Language.addTranslations walks.
     */
    public static final TypeReference<HashMap<String, Object>> HASH_MAP_TYPE_REFERENCE = new TypeReference<>() {
    };

    /**
     * Unknown JSON fields are skipped instead of failing, so parsing into a class accepts keys
     * that the class lacks.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ObjectUtils() {
    }

    public static Map<String, Object> parseJsonMap(String json) {
        return parseJson(json, HASH_MAP_TYPE_REFERENCE);
    }

    public static <T> T parseJson(String json, Class<T> type) {
        return parseJson(json, MAPPER.constructType(type));
    }

    public static <T> T parseJson(String json, TypeReference<T> type) {
        return parseJson(json, MAPPER.constructType(type));
    }

    private static <T> T parseJson(String json, JavaType type) {
        // Blank text returns null without calling the mapper, so "" and whitespace mean no data
        // and log nothing.
        if (Common.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            LOG.debug("Bad json for {}:{}", type, json, e);
            return null;
        }
    }

    /**
     * @return the JSON text, "" when the object cannot be written
     */
    public static String stringJson(Object data) {
        try {
            return MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            LOG.error("Failed to write json:{}", data, e);
            return "";
        }
    }
}
