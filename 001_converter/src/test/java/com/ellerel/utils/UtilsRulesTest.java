package com.ellerel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsRulesTest {

    @Test
    void displayDatesAndTimesTurnBackToDicom() {
        // display forms as com.ellerel.dicom.ServiceUtils.reformatDate / reformatTime make them
        assertEquals("20240131", DateTimeUtils.reformatToDateDicom("2024-01-31"));
        assertEquals("20240131", DateTimeUtils.reformatToDateDicom("20240131"));
        assertEquals("", DateTimeUtils.reformatToDateDicom(null));
        assertEquals("", DateTimeUtils.reformatToDateDicom(" "));
        assertEquals("134501", DateTimeUtils.reformatToTimeDicom("13:45:01"));
        assertEquals("134500", DateTimeUtils.reformatToTimeDicom("13:45"));
        assertEquals("134501.123", DateTimeUtils.reformatToTimeDicom("134501.123"));
        assertEquals("", DateTimeUtils.reformatToTimeDicom(null));
        // query keys keep their range mark
        assertEquals("20240101-20240131", DateTimeUtils.escapeDate("2024-01-01-2024-01-31"));
        assertEquals("20240101-", DateTimeUtils.escapeDate("2024-01-01-"));
        assertEquals("", DateTimeUtils.escapeDate(null));
    }

    @Test
    void jsonValuesAsNumbersOrText() {
        Map<String, Object> data = ObjectUtils.parseJsonMap("{\"bit_rate\":\"128000\",\"width\":1920,\"duration\":\"2.5\","
                + "\"size\":\"5000000000\",\"level\":\"N/A\",\"active\":true}");
        assertEquals(128000, Common.getMapIntValue(data, "bit_rate"));
        assertEquals(1920, Common.getMapIntValue(data, "width"));
        assertEquals(2.5, Common.getMapDoubleValue(data, "duration"));
        assertEquals(5000000000L, Common.getMapLongValue(data, "size"));
        assertEquals(0, Common.getMapIntValue(data, "level"));
        assertEquals("", Common.getMapStringValue(data, "missing"));
        assertTrue(Common.getBoolean(data.get("active")));
        assertFalse(Common.getBoolean(data.get("missing")));
        assertNull(ObjectUtils.parseJsonMap("not json"));
    }

    @Test
    void translationsFromFileElseDefaults(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("translation.json"), "{\"test\":{\"hello\":\"Hallo %s\"},\"test.bad\":\"%d\"}");
        Language.load(file);

        assertEquals("Hallo Ann", Language.translate("test.hello", "Hello %s", "Ann"));
        assertEquals("Bye Ann", Language.translate("test.bye", "Bye %s", "Ann"));
        // a translation that does not fit the arguments falls back to the default text
        assertEquals("Bad Ann", Language.translate("test.bad", "Bad %s", "Ann"));
    }
}
