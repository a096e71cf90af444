package com.ellerel.dicom;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the network jobs: executor shutdown, error messages, and query values. Dates and times
 * have a display form (yyyy-MM-dd, HH:mm:ss) and the DICOM form (DA yyyyMMdd, TM HHmmss), which
 * com.ellerel.utils.DateTimeUtils.reformatToDateDicom/TimeDicom turn the display form back into.
 */
public final class ServiceUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceUtils.class);

    private static final String DATE_DISPLAY = "yyyy-MM-dd";
    private static final String TIME_DISPLAY = "HH:mm:ss";
    /** Accepted date inputs: DICOM DA, the display form, and the old ACR-NEMA form. */
    private static final List<DateTimeFormatter> DATE_INPUTS = List.of(
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu.MM.dd").withResolverStyle(ResolverStyle.STRICT));

    private ServiceUtils() {
    }

    /**
     * Shuts the executor down, waits up to ms milliseconds (0 or less: no wait) for running tasks,
     * then interrupts what is left. Null is ignored.
     */
    public static void closeExecutor(final ExecutorService executor, final long ms) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (ms > 0 && !executor.awaitTermination(ms, TimeUnit.MILLISECONDS)) {
                LOG.debug("Executor still running after {} ms", ms);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    /**
     * The message of the first exception in the cause chain that has its own text, skipping
     * ExecutionException and wrappers made from their cause alone; the class name when no
     * exception has text; "" for null.
     */
    public static String getExceptionMessage(final Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t
                && (t instanceof ExecutionException || t.getMessage() == null
                || t.getMessage().equals(t.getCause().toString()))) {
            t = t.getCause();
        }
        final String message = t.getMessage();
        return ModuleUtils.isEmpty(message) ? t.getClass().getSimpleName() : message;
    }

    /**
     * A query value without the DICOM value delimiter (backslash) and control characters, trimmed;
     * the wildcards * and ? stay. Null gives "".
     */
    public static String escapeString(final String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // ESC stays: ISO 2022 character sets switch with it.
            if (c != '\\' && (c >= ' ' || c == '\u001b')) {
                result.append(c);
            }
        }
        return result.toString().trim();
    }

    /**
     * A date or date range for a query in DICOM form: display dates (yyyy-MM-dd) become yyyyMMdd,
     * so "2024-01-05" gives "20240105" and "2024-01-01-2024-01-31" the range "20240101-20240131".
     */
    public static String escapeDate(final String value) {
        return escapeString(value).replaceAll("(\\d{4})-(\\d{2})-(\\d{2})", "$1$2$3");
    }

    /** A time or time range for a query in DICOM form: "10:30:00-11:00" gives "103000-1100". */
    public static String escapeTime(final String value) {
        return escapeString(value).replace(":", "");
    }

    /** A date (DICOM or display form) in display form, yyyy-MM-dd. */
    public static String reformatDate(final String value) {
        return reformatDate(value, DATE_DISPLAY);
    }

    /**
     * A date (DICOM DA, yyyy-MM-dd or yyyy.MM.dd) formatted with the pattern. Null gives ""; a
     * value that is no such date is returned trimmed, unchanged, for the validators to reject.
     */
    public static String reformatDate(final String value, final String pattern) {
        final String date = ModuleUtils.getString(value);
        for (DateTimeFormatter input : DATE_INPUTS) {
            try {
                return LocalDate.parse(date, input).format(DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return date;
    }

    /** A time (DICOM or display form) in display form, HH:mm:ss. */
    public static String reformatTime(final String value) {
        return reformatTime(value, TIME_DISPLAY);
    }

    /**
     * A time (DICOM TM HH, HHmm, HHmmss with optional fraction, or HH:mm[:ss]) formatted with the
     * pattern. Null gives ""; a value that is no such time is returned trimmed, unchanged.
     */
    public static String reformatTime(final String value, final String pattern) {
        final String time = ModuleUtils.getString(value);
        final int fraction = time.indexOf('.');
        final String digits = (fraction < 0 ? time : time.substring(0, fraction)).replace(":", "");
        if (!digits.matches("\\d{2}|\\d{4}|\\d{6}")) {
            return time;
        }
        try {
            final LocalTime parsed = LocalTime.of(Integer.parseInt(digits.substring(0, 2)),
                    digits.length() > 2 ? Integer.parseInt(digits.substring(2, 4)) : 0,
                    digits.length() > 4 ? Integer.parseInt(digits.substring(4, 6)) : 0);
            return parsed.format(DateTimeFormatter.ofPattern(pattern));
        } catch (RuntimeException e) {
            return time;
        }
    }

    public static boolean directoryExist(final File directory) {
        return directory != null && directory.isDirectory();
    }
}
