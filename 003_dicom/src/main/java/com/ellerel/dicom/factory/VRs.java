package com.ellerel.dicom.factory;

import com.ellerel.dicom.ModuleUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to validate Value Representation elements.
 */
public final class VRs {
	private static final Logger LOG = LoggerFactory.getLogger(VRs.class);
	private static final Pattern trimRight = Pattern.compile("\\s+$");

	private VRs() {
	}

	/**
	 * VR:UI - UID, max length 64 bytes, can't contain invalid dots(double,
	 * start or end dots).
	 */
	public static boolean validVrUI(String data) {
		return dataLengthTill(data, 64) && validUid(data);
	}

	/**
	 * VR:UI - UID, max length 64 bytes, also can't be "1.2.840.10008.*",
	 * can't contain invalid dots(double, start or end dots).
	 */
	public static boolean validVrUIDStudy(String data) {
		return dataLengthTill(data, 64) && validOtherUid(data);
	}

	/**
	 * VR:UI - UID, max length 64 bytes, must not be blank; at least one digit
	 * is present; can't have anything else besides digit and '.'.
	 */
	public static boolean validVrUIDMin(String data) {
		if (ModuleUtils.isEmpty(data)) {
			return false;
		}
		if (!dataLengthTill(data, 64)) {
			return false;
		}
		// can't have anything else besides digit and '.'
		if (containsFormats(data, "[^0-9\\.]")) {
			return false;
		}
		// at least one digit
		if (!containsFormats(data, "[0-9]")) {
			return false;
		}
		return true;
	}

	/**
	 * VR:AE - Application Entity, max length 16 bytes, no spaces, backslashes
	 * or control characters.
	 */
	public static boolean validVrAE(String data) {
		// \e is the ESC control character. Empty input fails on the length check.
		return dataLengthTill(data, 16) && matchesFormats(data, "[^ \\\\\n\r\f\\e]*");
	}

	/**
	 * VR:AS - Age string, explicitly three digits + one of M, W, D or Y.
	 */
	public static boolean validVrAS(String data) {
		return dataLengthEquals(data, 4) && matchesFormats(data, "\\d{3}(M|W|D|Y)");
	}

	/**
	 * VR:AT - Attribute Tag, 32 bit value. Must be 4 bytes long.
	 */
	public static boolean validVrAT(String data) {
		return dataLengthEquals(data, 4);
	}

	/**
	 * VR:CS - Code string, max length 16 bytes.
	 */
	public static boolean validVrCS(String data) {
		// Leading and trailing whitespace, tabs included, is allowed around uppercase letters,
		// digits, spaces and underscores.
		return dataLengthTill(data, 16) && matchesFormats(data, "(\\s|)*[A-Z0-9 _]*(\\s|)*");
	}

	/**
	 * VR:DA - Date string, max length 8 bytes, format yyyyMMdd.
	 */
	public static boolean validVrDA(String data) {
		return dataLengthTill(data, 8) && validDate(data, "yyyyMMdd");
	}

	/**
	 * VR:DS - Decimal String; optionally signed integer or fixed point number,
	 * or a number with an exponent whose sign (or a space) follows 'e'/'E';
	 * surrounding whitespace allowed; max length 16 bytes.
	 */
	public static boolean validVrDS(String data) {
		return dataLengthTill(data, 16) && (
			matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9][0-9]*(\\.|)(\\s|)*")
				|| matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9]*(\\.|)[0-9][0-9]*(\\s|)*")
				|| matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9]*(\\.|)[0-9][0-9]*[eE][\\+\\- ][0-9]*(\\s|)*"));
	}

	/**
	 * VR:DT - Datetime string, max length 26 bytes [YYYYMMDDHHMMSS.SSSSSS
	 * &ZZXX].
	 */
	public static boolean validVrDT(String data) {
		return dataLengthTill(data, 26) && validDateTime(data);
	}

	/**
	 * VR:FL - Floating point single, can't be empty.
	 */
	public static boolean validVrFL(String data) {
		return isFloat(data);
	}

	/**
	 * VR:FD - Floating point double, can't be empty.
	 */
	public static boolean validVrFD(String data) {
		return isDouble(data);
	}

	/**
	 * VR:IS - Integer String, max length 12 bytes int range.
	 */
	public static boolean validVrIS(String data) {
		return dataLengthTill(data, 12) && matchesFormats(data, "(\\s|)*([\\+\\-]|)([0-9][0-9]*)(\\s|)*")
			&& validIntegerInString(data);
	}

	/**
	 * VR:LO - Long String, max length 64 chars, no backslashes or line breaks.
	 */
	public static boolean validVrLO(String data) {
		// charLengthTill counts chars, not bytes, unlike the byte-limited VRs.
		return charLengthTill(data, 64) && !matchesFormats(data, ".*[\\\\\n\r\f].*");
	}

	/**
	 * VR:SH - Short string, max length 16 chars, no line breaks allowed.
	 */
	public static boolean validVrSH(String data) {
		return charLengthTill(data, 16) && !matchesFormats(data, ".*[\n\r\f].*");
	}

	/**
	 * VR:LT - Long Text, max length 10240 characters.
	 */
	public static boolean validVrLT(String data) {
		return charLengthTill(data, 10240);
	}

	/**
	 * VR:PN - Person name, max component length 64.
	 */
	public static boolean validVrPN(String data) {
		return validPNComponentsGroups(data);
	}

	/**
	 * VR:SL - Signed long(4 bytes), must be an int value: 123; 12.0 and n/a
	 * are invalid.
	 */
	public static boolean validVrSL(String data) {
		return validInteger(data);
	}

	/**
	 * VR:SS - Signed short(2 bytes), must be a short value: 123; 12.0 and n/a
	 * are invalid.
	 */
	public static boolean validVrSS(String data) {
		return validShort(data);
	}

	/**
	 * VR:ST - Short text, max length 1024 chars, allows leading and trailing
	 * spaces and line feeds (\n).
	 */
	public static boolean validVrST(String data) {
		return charLengthTill(data, 1024);
	}

	/**
	 * VR:TM - Time string HHmmss with zero to six fraction digits, trailing
	 * whitespace allowed, max length 16 bytes.
	 */
	public static boolean validVrTM(String data) {
		// Every pattern has a different length, so at most one can pass validDateTimeTrimRight and
		// the order of the list does not change the result.
		String[] items = {
				"HHmmss.SSSSSS",
				"HHmmss.SSSSS",
				"HHmmss.SSSS",
				"HHmmss.SSS",
				"HHmmss.SS",
				"HHmmss.S",
				"HHmmss"};
		boolean result = false;
		for (String item : items) {
			if (validDateTimeTrimRight(data, item)) {
				result = true;
				break;
			}
		}
		// The length limit applies to the untrimmed value, trailing whitespace included.
		return result && dataLengthTill(data, 16)
			&& matchesFormats(data, "([0-9][0-9]*)(\\.|)([0-9][0-9]*)(\\s|)*");
	}

	/**
	 * VR:UL - Unsigned long, must have numerical value(can be string):between
	 * 0 and 4294967295; 12.0 and n/a is invalid.
	 */
	public static boolean validVrUL(String data) {
		return validUnsignedLong(data);
	}

	/**
	 * VR:US - Unsigned short, must have numerical value: between 0 and
	 * 65535, 12.0 and n/a is invalid.
	 */
	public static boolean validVrUS(String data) {
		return validShortUnsigned(data);
	}

	/**
	 * VR:UC - Unlimited Characters, no backslash.
	 */
	public static boolean validVrUC(String data) {
		if (ModuleUtils.isEmptyNoTrim(data)) {
			return false;
		}
		return !matchesFormats(data, ".*[\\\\].*");
	}

	/**
	 * VR:UR - Universal Resource Identifier, no backslash.
	 */
	public static boolean validVrUR(String data) {
		return validVrUC(data);
	}

	// ////////////////////////////////////////////////////////////
	//
	// COMMON FUNCTIONS
	//
	// ////////////////////////////////////////////////////////////

	public static boolean charLengthTill(String data, int len) {
		return !ModuleUtils.isEmptyNoTrim(data) && (data.length() <= len);
	}

	public static boolean dataLengthTill(String data, int len) {
		// Counts UTF-8 bytes, not characters, so a non-ASCII character such as 'é' uses 2 of the
		// limit. charLengthTill counts UTF-16 chars instead. Null or empty input is always false.
		return !ModuleUtils.isEmptyNoTrim(data) && data.getBytes(StandardCharsets.UTF_8).length <= len;
	}

	public static boolean dataLengthEquals(String data, int len) {
		return !ModuleUtils.isEmptyNoTrim(data) && data.getBytes(StandardCharsets.UTF_8).length == len;
	}

	public static boolean matchesFormats(String data, String findPatterns) {
		// Empty data or an empty pattern gives false. A negated call would then be true, so
		// callers check length first, which already rejects empty input.
		return !ModuleUtils.isEmptyNoTrim(data) && !ModuleUtils.isEmpty(findPatterns) && Pattern.matches(findPatterns, data);
	}

	public static boolean containsFormats(String data, String findPatterns) {
		if (!ModuleUtils.isEmptyNoTrim(data) && !ModuleUtils.isEmpty(findPatterns)) {
			Pattern p = Pattern.compile(findPatterns);
			Matcher m = p.matcher(data);
			return m.find();
		}
		return false;
	}

	public static boolean validDateTimeTrimRight(String data, String format) {
		if (ModuleUtils.isEmptyNoTrim(data)) {
			return false;
		}
		// Only trailing whitespace is stripped. The trimmed length must equal the pattern length,
		// so "HHmmss.SSS" accepts only 10-char values.
		data = trimRight.matcher(data).replaceAll("");
		if (data.length() != format.length()) {
			return false;
		}
		return validTime(data, format);
	}

	public static boolean validDate(String data, String format) {
		if (ModuleUtils.isEmpty(data) || ModuleUtils.isEmpty(format)) {
			return false;
		}
		try {
			// Parse and reformat must give back the same text. The default SMART resolver clamps
			// day 29-31 to the month's last valid day, so 31 February reformats differently and is
			// rejected.
			String result = LocalDate.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return data.equals(result);
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.trace("Failed to validate date:{} format:{}", data, format, e);
			return false;
		}
	}

	public static boolean validTime(String data, String format) {
		if (ModuleUtils.isEmpty(data) || ModuleUtils.isEmpty(format)) {
			return false;
		}
		try {
			String result = LocalTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			// Only the length of the reformatted text is compared with the input, not the text
			// itself.
			return data.length() == result.length();
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.trace("Failed to validate date time:{} format:{}", data, format, e);
			return false;
		}
	}

	public static boolean validDateTime(String data, String format) {
		if (ModuleUtils.isEmpty(data) || ModuleUtils.isEmpty(format)) {
			return false;
		}
		try {
			String result = LocalDateTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return data.length() == result.length();
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.trace("Failed to validate date time:{} format:{}", data, format, e);
			return false;
		}
	}

	public static boolean validDateTimeZone(String data, String format) {
		if (ModuleUtils.isEmpty(data) || ModuleUtils.isEmpty(format)) {
			return false;
		}
		try {
			String result = ZonedDateTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return data.length() == result.length();
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.trace("Failed to validate date time zone:{} format:{}", data, format, e);
			return false;
		}
	}

	public static boolean validDateTime(String data) {
		if (ModuleUtils.isEmpty(data)) {
			return false;
		}
		// Any '+' or '-' sends the value to the offset format: 14 date-time digits, '.', 6
		// fraction digits and a +HHMM offset make 26 chars, the VR:DT limit.
		if (data.contains("+") || data.contains("-")) {
			return validDateTimeZone(data, "yyyyMMddHHmmss.SSSSSSZ");
		}
		boolean result = false;
		if (data.contains(".")) {
			String[] parts = data.split("\\.");
			// Without an offset, the fraction must be exactly six digits. A shorter fraction or a
			// second '.' gives false.
			if (parts.length == 2 && parts[1].length() == 6) {
				result = validDateTime(data, "yyyyMMddHHmmss.SSSSSS");
			}
		} else {
			result = validDateTime(data, "yyyyMMddHHmmss");
		}
		return result;
	}

	public static boolean isFloat(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				// Only Java's canonical text passes: "1" parses but prints as "1.0", so it is
				// rejected, while "1.5" passes.
				return String.valueOf(Float.parseFloat(data)).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse float:{}", data, e);
				return false;
			}
		}
		return false;
	}

	public static boolean isDouble(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				return String.valueOf(Double.parseDouble(data)).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse double:{}", data, e);
				return false;
			}
		}
		return false;
	}

	public static boolean validInteger(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				// The round trip rejects a leading '+', leading zeros and surrounding whitespace,
				// e.g. "+5" or "007", though parseInt would accept some of them.
				return String.valueOf(Integer.parseInt(data)).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse int:{}", data, e);
				return false;
			}
		}
		return false;
	}

	public static boolean validIntegerInString(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			// Every '+' and the surrounding whitespace are removed first, so " +12 " passes.
			// Leading zeros such as "012" still fail the round trip.
			return validInteger(data.replace("+", "").trim());
		}
		return false;
	}

	public static boolean validShort(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				return String.valueOf(Short.parseShort(data)).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse short:{}", data, e);
				return false;
			}
		}
		return false;
	}

	public static boolean validShortUnsigned(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				// use int and convert back to string to compare result. If
				// result does not equal original data - data is invalid.
				int uInt = Integer.parseUnsignedInt(data);
				// parseUnsignedInt rejects '-'. The bound and the round trip limit the value to
				// 0..65535 written without a sign or leading zeros.
				return uInt <= 0xFFFF && String.valueOf(uInt).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse unsigned short:{}", data, e);
				return false;
			}
		}
		return false;
	}

	public static boolean validUnsignedLong(String data) {
		if (!ModuleUtils.isEmpty(data)) {
			try {
				// 4294967295 (2^32-1) fits in a signed long, so the plain <= comparison below is
				// valid.
				long maxUl = Long.parseUnsignedLong("4294967295");
				long ul = Long.parseUnsignedLong(data);
				// Values above Long.MAX_VALUE parse to negative longs and pass <=, but they print
				// with a '-' and fail the equality check.
				return ul <= maxUl && String.valueOf(ul).equals(data);
			} catch (NumberFormatException e) {
				LOG.trace("Failed to parse unsigned long:{}", data, e);
				return false;
			}
		}
		return false;
	}

	private static boolean validPNComponent(String data) {
		// The 64-char limit applies to each '='-separated group, not to the whole value.
		return ModuleUtils.substringCount(data, "\\^") <= 5 && charLengthTill(data, 64)
			&& !matchesFormats(data, ".*[\\\\\f\r\n].*");
	}

	/**
	 * At most three component groups separated by '='; each non-empty group
	 * must be a valid person name component.
	 */
	private static boolean validPNComponents(String data) {
		// The -1 limit keeps trailing empty groups, so "a==" has three groups and passes, while
		// "a===" has four and fails.
		String[] groups = data.split("=", -1);
		int count = 0;
		for (String item : groups) {
			count++;
			if (count > 3) {
				return false;
			}
			if (!item.isEmpty() && !validPNComponent(item)) {
				return false;
			}
		}
		return true;
	}

	public static boolean validPNComponentsGroups(String data) {
		if (ModuleUtils.isEmptyNoTrim(data)) {
			return false;
		}
		if (data.contains("=")) {
			return validPNComponents(data);
		}
		return validPNComponent(data);
	}

	/**
	 * Valid UID that is not under the "1.2.840.10008" root. All dots must be
	 * correctly placed - no double, start or end dots.
	 */
	public static boolean validOtherUid(String data) {
		if (ModuleUtils.isEmpty(data)) {
			return false;
		}
		// The root itself or a UID under it; "1.2.840.100085" is another root and passes.
		if (matchesFormats(data, "1\\.2\\.840\\.10008(\\..*)?")) {
			return false;
		}
		return validUid(data);
	}

	/**
	 * VR:UI - UID, can't contain invalid dots(double, start or end dots).
	 */
	public static boolean validUid(String data) {
		if (ModuleUtils.isEmpty(data)) {
			return false;
		}
		// With limit 32, a UID of more than 32 components leaves dots in the last piece, which
		// fails the digit check. Leading, trailing or doubled dots yield an empty piece and fail.
		String[] components = data.split("\\.", 32);
		for (String component : components) {
			if ("0".equals(component)) {
				continue; // a single 0 component is allowed
			}
			// A component may start with '0' only when it is exactly "0", so "1.02" is rejected.
			if (component.isEmpty() || !matchesFormats(component, "[0-9]*") || component.charAt(0) == '0') {
				return false;
			}
		}
		return true;
	}
}
