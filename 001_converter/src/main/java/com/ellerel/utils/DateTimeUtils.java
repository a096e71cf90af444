package com.ellerel.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display forms are yyyy-MM-dd and HH:mm:ss (as com.ellerel.dicom.ServiceUtils.reformatDate/Time
 * make them from DICOM values); DICOM forms are yyyyMMdd and HHmmss.
 */
public final class DateTimeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DateTimeUtils.class);

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DICOM_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DICOM_TIME = DateTimeFormatter.ofPattern("HHmmss");

    private static final Pattern DICOM_DATE_VALUE = Pattern.compile("\\d{8}");
    private static final Pattern DICOM_TIME_VALUE = Pattern.compile("\\d{2}(\\d{2}(\\d{2}(\\.\\d{1,6})?)?)?");
    private static final Pattern DISPLAY_DATE_IN_TEXT = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");

    private DateTimeUtils() {
    }

    public static String currentDateTime() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    public static String currentDate(String pattern) {
        return LocalDate.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String currentTime(String pattern) {
        return LocalTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * "2024-01-31" and "20240131" give "20240131"; null or blank gives "". Text that is no date
     * is returned trimmed, so the DICOM check that follows names it.
     */
    public static String reformatToDateDicom(String value) {
        String date = Common.getString(value).trim();
        if (date.isEmpty() || DICOM_DATE_VALUE.matcher(date).matches()) {
            return date;
        }
        try {
            return LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE).format(DICOM_DATE);
        } catch (DateTimeParseException e) {
            LOG.debug("Not a date:{}", date);
            return date;
        }
    }

    /**
     * "13:45:01" gives "134501" ("13:45" gives "134500"); a DICOM time ("134501", "1345",
     * "134501.123") is kept; null or blank gives "". Text that is no time is returned trimmed.
     */
    public static String reformatToTimeDicom(String value) {
        String time = Common.getString(value).trim();
        if (time.isEmpty() || DICOM_TIME_VALUE.matcher(time).matches()) {
            return time;
        }
        try {
            return LocalTime.parse(time, DateTimeFormatter.ISO_LOCAL_TIME).format(DICOM_TIME);
        } catch (DateTimeParseException e) {
            LOG.debug("Not a time:{}", time);
            return time;
        }
    }

    /**
     * Date for a DICOM query key: display dates become yyyyMMdd, a range mark between dates and
     * wildcards stay ("2024-01-01-2024-01-31" gives "20240101-20240131"); null gives "".
     */
    public static String escapeDate(String value) {
        return DISPLAY_DATE_IN_TEXT.matcher(Common.getString(value).trim()).replaceAll("$1$2$3");
    }

    /**
     * Last modified time of the file as yyyy-MM-dd HH:mm:ss, "" when it cannot be read.
     */
    public static String fileToDateTime(Path file) {
        try {
            return LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()).format(DATE_TIME);
        } catch (Exception e) {
            LOG.debug("No file time:{}", file);
            return "";
        }
    }
}
