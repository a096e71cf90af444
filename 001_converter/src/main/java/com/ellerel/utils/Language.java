package com.ellerel.utils;

import java.nio.file.Path;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts shown to the user: the translation of a key when loaded, the caller's default otherwise
 */
public final class Language {

    private static final Logger LOG = LoggerFactory.getLogger(Language.class);

    private static final Map<String, String> translations = new ConcurrentHashMap<>();

    private Language() {
    }

    /**
     * Replaces the translations with those of a JSON file: {"key": "text"}, nested objects give
     * dotted keys ({"converter": {"missingFfmpeg": "..."}} is "converter.missingFfmpeg").
     * A missing or bad file keeps the defaults.
     */
    public static void load(Path file) {
        Map<String, Object> data = ObjectUtils.parseJsonMap(PathUtils.getPathContent(file));
        if (data == null) {
            LOG.debug("No translations:{}", file);
            return;
        }
        translations.clear();
        addTranslations("", data);
        LOG.debug("Translations loaded:{} {}", file, translations.size());
    }

    private static void addTranslations(String prefix, Map<?, ?> data) {
        data.forEach((key, value) -> {
            if (value instanceof Map) {
                addTranslations(prefix + key + ".", (Map<?, ?>) value);
            } else if (value != null) {
                translations.put(prefix + key, value.toString());
            }
        });
    }

    /**
     * @param args values for the %s places of the text
     */
    public static String translate(String key, String defaultText, Object... args) {
        String text = translations.getOrDefault(Common.getString(key), Common.getString(defaultText));
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            LOG.warn("Bad translation for {}:{}", key, text);
            return String.format(Common.getString(defaultText), args);
        }
    }
}
