// Stands in for dcm4che's org.dcm4che3.data.Attributes (dcm4che is not served by Maven Central).
// Written from the project's callers and DICOM PS3.5 (value encoding).
package org.dcm4che3.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A DICOM data set: elements in ascending tag order, each with its VR and value.
 * <p>
 * A value is null (zero length), a String[] (text, or numbers set as text), an int[] (setInt), a
 * byte[] (raw little endian binary or setBytes), a Sequence, Fragments or BulkData. Text read from
 * a stream is decoded with the data set's Specific Character Set when it is read (sequence items
 * use their parent's unless they carry their own), and encoded with it when written. Numbers set
 * as text on a binary VR (setString(tag, VR.US, "8")) are encoded as binary values.
 */
public class Attributes {

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
    private Attributes parent;

    private static final class Element {
        private final VR vr;
        private final Object value;

        private Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    public Attributes() {
    }

    /** The capacity is only a hint; elements are kept in a sorted map. */
    public Attributes(int initialCapacity) {
    }

    void setParent(Attributes parent) {
        this.parent = parent;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    /** True when the element is present with a non-empty value. */
    public boolean containsValue(int tag) {
        Element e = elements.get(tag);
        return e != null && !isEmptyValue(e.value);
    }

    /** The tags in ascending (unsigned) order. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (int tag : elements.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.vr;
    }

    public Object getValue(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.value;
    }

    public Sequence getSequence(int tag) {
        return getValue(tag) instanceof Sequence sq ? sq : null;
    }

    public String getString(int tag) {
        return getString(tag, null);
    }

    /** The first value with its padding trimmed; def when the element is absent or empty. */
    public String getString(int tag, String def) {
        String[] values = getStrings(tag);
        return values == null || values.length == 0 || values[0].isEmpty() ? def : values[0];
    }

    /** All values as text; null when absent or not representable as text (SQ, bulk data). */
    public String[] getStrings(int tag) {
        Element e = elements.get(tag);
        if (e == null) {
            return null;
        }
        Object value = e.value;
        if (value == null) {
            return new String[0];
        }
        if (value instanceof String[] s) {
            return s.clone();
        }
        if (value instanceof int[] ints) {
            String[] s = new String[ints.length];
            for (int i = 0; i < ints.length; i++) {
                s[i] = e.vr == VR.UL || e.vr == VR.UV ? Integer.toUnsignedString(ints[i]) : Integer.toString(ints[i]);
            }
            return s;
        }
        if (value instanceof byte[] b) {
            if (e.vr.isStringType()) {
                return splitText(e.vr, getSpecificCharacterSet().decode(b, 0, b.length));
            }
            if (e.vr.numBytes() > 0) {
                return binaryToStrings(e.vr, b);
            }
        }
        return null;
    }

    /** The first value as an int; def when absent, empty or not an integer. */
    public int getInt(int tag, int def) {
        String s = getString(tag, null);
        try {
            return s == null ? def : (int) Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The value as bytes, without padding: text encoded with the Specific Character Set, numbers
     * as little endian binary for binary VRs, bulk data read from its file. Null when absent or a
     * sequence / fragments.
     */
    public byte[] getBytes(int tag) throws IOException {
        Object value = getValue(tag);
        if (value instanceof byte[] b) {
            return b;
        }
        if (value instanceof BulkData bulkData) {
            return bulkData.toBytes();
        }
        String[] s = getStrings(tag);
        if (s == null) {
            return null;
        }
        VR vr = getVR(tag);
        return vr.numBytes() > 0 ? stringsToBinary(vr, s) : encodeText(vr, s);
    }

    /**
     * The private creator of a private data element (odd group, element gggg,xxyy with xx >= 0x10):
     * the value of (gggg,00xx). Null for standard tags or when the creator is absent.
     */
    public String getPrivateCreator(int tag) {
        int element = tag & 0xFFFF;
        if ((tag & 0x00010000) == 0 || element < 0x1000) {
            return null;
        }
        return getString((tag & 0xFFFF0000) | (element >>> 8), null);
    }

    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence sq = new Sequence(this, initialCapacity);
        elements.put(tag, new Element(VR.SQ, sq));
        return sq;
    }

    public void setString(int tag, VR vr, String... values) {
        String[] copy = new String[values == null ? 0 : values.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = values[i] == null ? "" : values[i];
        }
        elements.put(tag, new Element(vr, copy));
    }

    public void setInt(int tag, VR vr, int... values) {
        elements.put(tag, new Element(vr, values == null ? new int[0] : values.clone()));
    }

    public void setBytes(int tag, VR vr, byte[] value) {
        elements.put(tag, new Element(vr, value));
    }

    /** Sets the element with a zero-length value. */
    public void setNull(int tag, VR vr) {
        elements.put(tag, new Element(vr, null));
    }

    /** Sets any value kind the class holds (see the class comment); used to copy elements. */
    public void setValue(int tag, VR vr, Object value) {
        elements.put(tag, new Element(vr, value));
    }

    /** Removes the element; returns its value, or null when it was absent. */
    public Object remove(int tag) {
        Element e = elements.remove(tag);
        return e == null ? null : e.value;
    }

    /** Copies every element of other into this data set; sequences are copied item by item. */
    public void addAll(Attributes other) {
        for (Map.Entry<Integer, Element> entry : other.elements.entrySet()) {
            Element e = entry.getValue();
            if (e.value instanceof Sequence src) {
                Sequence dst = newSequence(entry.getKey(), src.size());
                for (Attributes item : src) {
                    Attributes copy = new Attributes();
                    copy.addAll(item);
                    dst.add(copy);
                }
            } else {
                elements.put(entry.getKey(), e);
            }
        }
    }

    public void setSpecificCharacterSet(String... codes) {
        setString(Tag.SpecificCharacterSet, VR.CS, codes);
    }

    /** This data set's Specific Character Set, else its parent's, else the default repertoire. */
    public SpecificCharacterSet getSpecificCharacterSet() {
        for (Attributes a = this; a != null; a = a.parent) {
            if (a.contains(Tag.SpecificCharacterSet)) {
                return SpecificCharacterSet.valueOf(a.getStrings(Tag.SpecificCharacterSet));
            }
        }
        return SpecificCharacterSet.valueOf();
    }

    private byte[] encodeText(VR vr, String[] values) {
        if (values.length == 0) {
            return new byte[0];
        }
        return getSpecificCharacterSet().encode(vr.isSingleText() ? values[0] : String.join("\\", values));
    }

    /** Splits decoded text into values and trims the padding (PS3.5 6.2). */
    public static String[] splitText(VR vr, String text) {
        String[] values = vr.isSingleText() ? new String[]{text} : text.split("\\\\", -1);
        for (int i = 0; i < values.length; i++) {
            values[i] = vr.isSingleText() ? stripTrailing(values[i]) : stripTrailing(values[i]).stripLeading();
        }
        return values;
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static String[] binaryToStrings(VR vr, byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        String[] s = new String[b.length / vr.numBytes()];
        for (int i = 0; i < s.length; i++) {
            switch (vr) {
                case US -> s[i] = Integer.toString(bb.getShort() & 0xFFFF);
                case SS -> s[i] = Short.toString(bb.getShort());
                case UL -> s[i] = Integer.toUnsignedString(bb.getInt());
                case SL -> s[i] = Integer.toString(bb.getInt());
                case FL -> s[i] = Float.toString(bb.getFloat());
                case FD -> s[i] = Double.toString(bb.getDouble());
                case SV -> s[i] = Long.toString(bb.getLong());
                case UV -> s[i] = Long.toUnsignedString(bb.getLong());
                default -> s[i] = String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF);
            }
        }
        return s;
    }

    /** Numbers given as text (or set as ints), encoded for a binary VR; empty values are left out. */
    private static byte[] stringsToBinary(VR vr, String[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            String v = value.trim();
            if (v.isEmpty()) {
                continue;
            }
            ByteBuffer bb = ByteBuffer.allocate(vr.numBytes()).order(ByteOrder.LITTLE_ENDIAN);
            switch (vr) {
                case FL -> bb.putFloat(Float.parseFloat(v));
                case FD -> bb.putDouble(Double.parseDouble(v));
                case SS, US -> bb.putShort((short) Long.parseLong(v));
                case SL, UL -> bb.putInt((int) Long.parseLong(v));
                case SV -> bb.putLong(Long.parseLong(v));
                case UV -> bb.putLong(Long.parseUnsignedLong(v));
                default -> {
                    // AT: group, then element (PS3.5 6.2)
                    int t = (int) Long.parseLong(v, 16);
                    bb.putShort((short) (t >>> 16)).putShort((short) t);
                }
            }
            out.writeBytes(bb.array());
        }
        return out.toByteArray();
    }

    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String[] s) {
            return Arrays.stream(s).allMatch(String::isEmpty);
        }
        if (value instanceof int[] ints) {
            return ints.length == 0;
        }
        if (value instanceof byte[] b) {
            return b.length == 0;
        }
        if (value instanceof Sequence sq) {
            return sq.isEmpty();
        }
        return false;
    }

    /** Same tags, VRs and values; array values are compared by content. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Attributes other) || elements.size() != other.elements.size()) {
            return false;
        }
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            Element e = entry.getValue();
            Element f = other.elements.get(entry.getKey());
            if (f == null || e.vr != f.vr || !Objects.deepEquals(e.value, f.value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            Element e = entry.getValue();
            h = 31 * h + Arrays.deepHashCode(new Object[] {entry.getKey(), e.vr, e.value});
        }
        return h;
    }

    /** One line per element, "(gggg,eeee) VR [value]"; sequence items follow indented with '>'. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, "");
        return sb.toString();
    }

    private void appendTo(StringBuilder sb, String prefix) {
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            int tag = entry.getKey();
            Element e = entry.getValue();
            sb.append(prefix).append(String.format("(%04X,%04X) ", tag >>> 16, tag & 0xFFFF)).append(e.vr).append(' ');
            if (e.value instanceof Sequence sq) {
                sb.append(sq).append('\n');
                for (Attributes item : sq) {
                    item.appendTo(sb, prefix + '>');
                }
                continue;
            }
            String[] s = e.value instanceof byte[] && e.vr.numBytes() == 0 && !e.vr.isStringType()
                    ? null : getStrings(tag);
            String text = s != null ? String.join("\\", s)
                    : e.value instanceof byte[] b ? "<" + b.length + " bytes>" : String.valueOf(e.value);
            sb.append('[').append(text.length() > 64 ? text.substring(0, 64) + "..." : text).append("]\n");
        }
    }
}
