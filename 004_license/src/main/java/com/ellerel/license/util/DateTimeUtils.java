package com.ellerel.license.util;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * License dates are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (a "T" separator is also read). A date
 * without time lasts until the end of that day. Empty or unreadable dates count as already past,
 * so a check on them fails rather than passes.
 */
public final class DateTimeUtils {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTimeUtils() {
    }

    public static String currentDateTime(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    public static boolean dateTimeIsOlderThanNow(String dateTime) {
        LocalDateTime end = parseEnd(dateTime);
        return end == null || !end.isAfter(LocalDateTime.now());
    }

    /**
     * Compares whole days: a license valid to today is not yet expired.
     */
    public static boolean dateIsOlderThanNow(String date) {
        LocalDate day = parseDate(date);
        return day == null || day.isBefore(LocalDate.now());
    }

    /**
     * Compares whole days. true also when either date cannot be read.
     */
    public static boolean date1IsAfterDate2(String date1, String date2) {
        LocalDate day1 = parseDate(date1);
        LocalDate day2 = parseDate(date2);
        return day1 == null || day2 == null || day1.isAfter(day2);
    }

    /**
     * Milliseconds until the given time; negative when past, 0 when unreadable.
     */
    public static long millisFromNow(String dateTime) {
        LocalDateTime end = parseEnd(dateTime);
        if (end == null) {
            return 0;
        }
        return Duration.between(LocalDateTime.now(), end).toMillis();
    }

    /**
     * For example 90061000 gives "1d 1h 1m 1s".
     */
    public static String millisToReadableString(long millis) {
        Duration duration = Duration.ofMillis(Math.max(0, millis));
        return duration.toDays() + "d " + duration.toHoursPart() + "h " + duration.toMinutesPart() + "m "
                + duration.toSecondsPart() + "s";
    }

    private static LocalDate parseDate(String value) {
        String text = CommonUtils.getString(value).trim();
        if (text.length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(text.substring(0, 10));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static LocalDateTime parseEnd(String value) {
        String text = CommonUtils.getString(value).trim().replace('T', ' ');
        try {
            if (text.length() == 10) {
                return LocalDate.parse(text).plusDays(1).atStartOfDay();
            }
            return LocalDateTime.parse(text, DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
