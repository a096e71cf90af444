// Stands in for dcm4che's org.dcm4che3.data.SpecificCharacterSet (dcm4che is not served by Maven
// Central). Written from the project's callers and PS3.3 C.12.1.1.2 / PS3.5 section 6.1.
package org.dcm4che3.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The character set(s) named by Specific Character Set (0008,0005), mapped to Java charsets.
 * <p>
 * A single-byte set, GB18030 or UTF-8 encodes text directly. For the ISO 2022 code extensions the
 * G1 sets (Latin, Cyrillic, Korean, Chinese...) are announced by their escape sequence before
 * each run of non-ASCII characters, and the Japanese sets use the ISO-2022-JP codecs, which write
 * their own escapes. Decoding drops the escape sequences of G1 sets and decodes the bytes with
 * the charset of the first non-default code.
 */
public final class SpecificCharacterSet {

    private static final Map<String, Charset> CHARSETS = new HashMap<>();
    private static final Map<String, String> ESCAPES = new HashMap<>();
    private static final int ESC = 0x1B;

    static {
        // single-byte sets: "ISO_IR n" without, "ISO 2022 IR n" with code extensions, announced
        // by the escape sequence that designates the set
        single("100", "ISO-8859-1", "-A");
        single("101", "ISO-8859-2", "-B");
        single("109", "ISO-8859-3", "-C");
        single("110", "ISO-8859-4", "-D");
        single("144", "ISO-8859-5", "-L");
        single("127", "ISO-8859-6", "-G");
        single("126", "ISO-8859-7", "-F");
        single("138", "ISO-8859-8", "-H");
        single("148", "ISO-8859-9", "-M");
        single("13", "JIS_X0201", ")I");
        single("166", "TIS-620", "-T");
        // multi-byte sets with code extensions
        put("ISO 2022 IR 6", "US-ASCII", null);
        put("ISO 2022 IR 87", "ISO-2022-JP", null);
        put("ISO 2022 IR 159", "ISO-2022-JP-2", null);
        put("ISO 2022 IR 149", "EUC-KR", "$)C");
        put("ISO 2022 IR 58", "GB2312", "$)A");
        // multi-byte sets without code extensions
        put("GB18030", "GB18030", null);
        put("ISO_IR 192", "UTF-8", null);
    }

    private static void single(String ir, String charset, String escape) {
        put("ISO_IR " + ir, charset, null);
        put("ISO 2022 IR " + ir, charset, escape);
    }

    private static void put(String code, String charset, String escape) {
        CHARSETS.put(code, Charset.forName(charset));
        if (escape != null) {
            ESCAPES.put(code, (char) ESC + escape);
        }
    }

    private final String[] codes;
    private final Charset charset;
    private final String escape;

    private SpecificCharacterSet(String[] codes) {
        this.codes = codes;
        Charset cs = null;
        String esc = null;
        // The first code that is not the default repertoire decides, except that the Japanese
        // kanji sets win. A set named by value 1 is in force at the start of every value, so it
        // needs no escape sequence.
        for (int i = 0; i < codes.length; i++) {
            Charset c = CHARSETS.get(codes[i]);
            if (c != null && !c.equals(StandardCharsets.US_ASCII)
                    && (cs == null || c.name().startsWith("ISO-2022"))) {
                cs = c;
                esc = i == 0 ? null : ESCAPES.get(codes[i]);
            }
        }
        // The default repertoire is ASCII; Latin-1 reads it too and keeps stray 8-bit bytes.
        this.charset = cs != null ? cs : StandardCharsets.ISO_8859_1;
        this.escape = esc;
    }

    /** The character set of the given codes; no codes give the default repertoire. */
    static SpecificCharacterSet valueOf(String... codes) {
        return new SpecificCharacterSet(Arrays.stream(codes).map(String::trim).toArray(String[]::new));
    }

    /** Returns the code when it names a supported character set, otherwise an empty string. */
    public static String checkSpecificCharacterSet(String code) {
        return code != null && CHARSETS.containsKey(code.trim()) ? code.trim() : "";
    }

    public String[] toCodes() {
        return codes;
    }

    byte[] encode(String value) {
        if (escape == null) {
            return value.getBytes(charset);
        }
        // Designate the G1 set before each run of characters outside ASCII.
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 2);
        CharsetEncoder encoder = charset.newEncoder();
        int i = 0;
        while (i < value.length()) {
            int start = i;
            boolean ascii = value.charAt(i) < 0x80;
            while (i < value.length() && (value.charAt(i) < 0x80) == ascii) {
                i++;
            }
            String run = value.substring(start, i);
            if (ascii) {
                out.writeBytes(run.getBytes(StandardCharsets.US_ASCII));
            } else if (encoder.canEncode(run)) {
                out.writeBytes(escape.getBytes(StandardCharsets.US_ASCII));
                out.writeBytes(run.getBytes(charset));
            } else {
                out.writeBytes(run.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return out.toByteArray();
    }

    public String decode(byte[] b, int off, int len) {
        if (charset.name().startsWith("ISO-2022")) {
            // the ISO-2022-JP codecs read their own escape sequences
            return new String(b, off, len, charset);
        }
        int end = off + len;
        ByteArrayOutputStream out = null;
        for (int i = off; i < end; i++) {
            if (b[i] == ESC) {
                if (out == null) {
                    out = new ByteArrayOutputStream(len);
                    out.write(b, off, i - off);
                }
                // skip ESC, its intermediate bytes (0x20-0x2F) and the final byte
                i++;
                while (i < end && b[i] >= 0x20 && b[i] <= 0x2F) {
                    i++;
                }
            } else if (out != null) {
                out.write(b[i]);
            }
        }
        return out == null ? new String(b, off, len, charset) : new String(out.toByteArray(), charset);
    }
}
