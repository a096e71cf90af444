// Stands in for dcm4che's org.dcm4che3.io.DicomInputStream (dcm4che is not served by Maven
// Central). Written from the project's callers and DICOM PS3.5 (data set encoding, 7.1 / 7.5 /
// A.4) and PS3.10 (file format, 7.1).
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads a DICOM data set in Implicit or Explicit VR Little Endian: a file with or without the
 * 128-byte preamble and File Meta Information, or a bare data set from a stream in a given
 * transfer syntax. Every element, item and fragment passes through the DicomInputHandler (this
 * stream itself unless another is set), with tag(), vr() and length() describing its header.
 */
public class DicomInputStream implements Closeable, DicomInputHandler {

    public enum IncludeBulkData {
        /** Bulk data is skipped and left out of the data set. */
        NO,
        /** Bulk data is read into memory like any other value (the default). */
        YES,
        /** Bulk data becomes a BulkData reference (file, offset, length); needs the File constructor. */
        URI
    }

    private static final int PREAMBLE = 128;

    private final InputStream in;
    private final File file;
    private final byte[] buf = new byte[8];
    private long pos;
    private boolean explicitVR;
    private Attributes fmi;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;
    private BasicBulkDataDescriptor bulkDataDescriptor = new BasicBulkDataDescriptor();
    private DicomInputHandler handler = this;
    private boolean bulkFragments;
    private int tag;
    private VR vr;
    private int length;

    /**
     * Opens a file and reads its preamble and File Meta Information when present. The data set
     * encoding comes from the meta's Transfer Syntax UID, or is detected from the first element.
     */
    public DicomInputStream(File file) throws IOException {
        this.file = file;
        this.in = new BufferedInputStream(new FileInputStream(file), 65536);
        try {
            readFileStart();
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * A bare data set (no preamble, no meta) in the given transfer syntax, read up to the end of
     * the stream. The stream is read without read-ahead.
     */
    public DicomInputStream(InputStream in, String tsuid) throws IOException {
        this.file = null;
        this.in = in;
        this.explicitVR = isExplicitVR(tsuid);
    }

    /**
     * Implicit VR Little Endian is the only implicit syntax; every other syntax read or written here
     * (Explicit VR Little Endian and the encapsulated ones) is Explicit VR Little Endian.
     */
    static boolean isExplicitVR(String tsuid) throws IOException {
        if (UID.ImplicitVRLittleEndian.equals(tsuid)) {
            return false;
        }
        if ("1.2.840.10008.1.2.2".equals(tsuid) || "1.2.840.10008.1.2.1.99".equals(tsuid)) {
            throw new IOException("Unsupported transfer syntax (big endian or deflated): " + tsuid);
        }
        return true;
    }

    private void readFileStart() throws IOException {
        byte[] start = new byte[PREAMBLE + 4];
        in.mark(start.length);
        int n = in.readNBytes(start, 0, start.length);
        if (n == start.length && "DICM".equals(new String(start, PREAMBLE, 4, StandardCharsets.US_ASCII))) {
            pos = n;
            readMeta();
        } else {
            in.reset();
            // a meta group without the preamble
            if (n >= 8 && le16(start, 0) == 0x0002 && isVRCode(start, 4)) {
                readMeta();
            }
        }
        String tsuid = fmi == null ? "" : fmi.getString(Tag.TransferSyntaxUID, "");
        if (!tsuid.isEmpty()) {
            explicitVR = isExplicitVR(tsuid);
        } else {
            // guess from the first data set element: an explicit header has a VR code at bytes 4-5
            byte[] first = new byte[8];
            in.mark(first.length);
            boolean whole = in.readNBytes(first, 0, first.length) == first.length;
            in.reset();
            explicitVR = whole && isVRCode(first, 4);
            // with no meta group either, an implicit header must name a known tag and a length that fits
            if (fmi == null && !explicitVR && !(whole
                    && ElementDictionary.getStandardElementDictionary().vrOf(le16(first, 0) << 16 | le16(first, 2)) != VR.UN
                    && (le32(first, 4) & 0xFFFFFFFFL) <= file.length() - pos - first.length)) {
                throw new IOException("Not a DICOM stream: " + file);
            }
        }
    }

    /** Group 0002, always Explicit VR Little Endian, read up to the first element of another group. */
    private void readMeta() throws IOException {
        explicitVR = true;
        fmi = new Attributes();
        byte[] group = new byte[2];
        while (true) {
            in.mark(2);
            int n = in.readNBytes(group, 0, 2);
            in.reset();
            if (n < 2 || le16(group, 0) != 0x0002 || !readHeader()) {
                break;
            }
            readValue(this, fmi);
        }
    }

    private static boolean isVRCode(byte[] b, int off) {
        if (b[off] < 'A' || b[off] > 'Z' || b[off + 1] < 'A' || b[off + 1] > 'Z') {
            return false;
        }
        try {
            VR.valueOf(new String(b, off, 2, StandardCharsets.US_ASCII));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    public void setBulkDataDescriptor(BasicBulkDataDescriptor bulkDataDescriptor) {
        this.bulkDataDescriptor = bulkDataDescriptor;
    }

    public void setDicomInputHandler(DicomInputHandler handler) {
        this.handler = handler;
    }

    /** The File Meta Information read on opening; null when the file has none. */
    public Attributes readFileMetaInformation() {
        return fmi;
    }

    /** Bytes read so far; right after opening a file, the offset where its data set starts. */
    public long getPosition() {
        return pos;
    }

    public boolean explicitVR() {
        return explicitVR;
    }

    /** Tag of the header just read. */
    public int tag() {
        return tag;
    }

    /** VR of the element just read (from the dictionary in implicit VR); null for item headers. */
    public VR vr() {
        return vr;
    }

    /** Value length of the header just read; -1 for undefined length. */
    public int length() {
        return length;
    }

    /** Reads the (rest of the) data set up to the end of the stream. */
    public Attributes readDataset() throws IOException {
        Attributes attrs = new Attributes();
        readAllAttributes(attrs);
        return attrs;
    }

    public void readAllAttributes(Attributes attrs) throws IOException {
        readAttributes(attrs, -1, dis -> false);
    }

    /** Reads len bytes (-1: to the end) and stops before the first element whose tag is >= stopTag. */
    public void readAttributes(Attributes attrs, int len, int stopTag) throws IOException {
        readAttributes(attrs, len, dis -> Integer.compareUnsigned(dis.tag(), stopTag) >= 0);
    }

    /**
     * Reads len bytes (-1: to the end) of data set elements into attrs, and stops at the first
     * element, after its header, for which stop is true.
     */
    public void readAttributes(Attributes attrs, int len, Predicate<DicomInputStream> stop) throws IOException {
        handler.startDataset(this);
        long end = len == -1 ? -1 : pos + (len & 0xFFFFFFFFL);
        while ((end == -1 || pos < end) && readHeader()) {
            if (stop.test(this)) {
                break;
            }
            handler.readValue(this, attrs);
        }
        handler.endDataset(this);
    }

    /** Reads the next header; false at the end of the stream before any byte of it. */
    private boolean readHeader() throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            return false;
        }
        pos++;
        buf[0] = (byte) b0;
        readFully(buf, 1, 3);
        tag = le16(buf, 0) << 16 | le16(buf, 2);
        if ((tag >>> 16) == 0xFFFE) {
            // item and delimitation headers have no VR (PS3.5 7.5)
            vr = null;
            readFully(buf, 0, 4);
            length = le32(buf, 0);
        } else if (explicitVR) {
            readFully(buf, 0, 4);
            boolean known = isVRCode(buf, 0);
            vr = known ? VR.valueOf(new String(buf, 0, 2, StandardCharsets.US_ASCII)) : VR.UN;
            if (!known || vr.hasLongLength()) {
                readFully(buf, 0, 4);
                length = le32(buf, 0);
            } else {
                length = le16(buf, 2);
            }
        } else {
            readFully(buf, 0, 4);
            length = le32(buf, 0);
            vr = ElementDictionary.getStandardElementDictionary().vrOf(tag);
        }
        return true;
    }

    private long valueLength() {
        return length & 0xFFFFFFFFL;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        int n = in.readNBytes(b, off, len);
        pos += n;
        if (n < len) {
            throw new EOFException("Unexpected end of DICOM stream at " + pos);
        }
    }

    private byte[] readBytes(long len) throws IOException {
        if (len > Integer.MAX_VALUE - 8) {
            throw new IOException("Value too large to load: " + len);
        }
        // grows with the data read, so a corrupt length does not allocate up front
        byte[] b = in.readNBytes((int) len);
        pos += b.length;
        if (b.length < len) {
            throw new EOFException("Unexpected end of DICOM stream at " + pos);
        }
        return b;
    }

    /**
     * Skips n bytes of value. With -1 (undefined length) it skips the current sequence, item or
     * encapsulated pixel data up to and including its delimitation item.
     */
    public void skipFully(long n) throws IOException {
        if (n == -1) {
            readContent(() -> skipFully(length));
            return;
        }
        long left = n & 0xFFFFFFFFL;
        // the last byte is read, not skipped: a file stream skips past its end without a word
        while (left > 0) {
            long skipped = left > 1 ? in.skip(left - 1) : 0;
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("Unexpected end of DICOM stream at " + pos);
                }
                skipped = 1;
            }
            left -= skipped;
            pos += skipped;
        }
    }

    /**
     * Reads the headers inside the current value up to its delimitation item, or up to its end
     * when its length is defined, and hands each to body. A sequence or encapsulated pixel data
     * holds items, an item holds elements. A UN of undefined length holds a sequence in Implicit
     * VR Little Endian (PS3.5 6.2.2), so its content is read as implicit.
     */
    private void readContent(IOAction body) throws IOException {
        boolean inItem = tag == Tag.Item;
        int delimiter = inItem ? Tag.ItemDelimitationItem : Tag.SequenceDelimitationItem;
        long end = length == -1 ? -1 : pos + valueLength();
        boolean explicit = explicitVR;
        explicitVR &= !(vr == VR.UN && length == -1);
        while (end == -1 || pos < end) {
            if (!readHeader()) {
                throw new EOFException("Unexpected end of DICOM stream at " + pos);
            }
            if (tag == delimiter) {
                break;
            }
            if (!inItem && tag != Tag.Item) {
                throw new IOException(String.format("Unexpected (%04X,%04X) at %d", tag >>> 16, tag & 0xFFFF, pos));
            }
            body.run();
        }
        explicitVR = explicit;
    }

    private interface IOAction {
        void run() throws IOException;
    }

    private boolean isBulkData() {
        return includeBulkData != IncludeBulkData.YES && bulkDataDescriptor.isBulkData(tag);
    }

    /** Reads the value of the current element into attrs (the default handling of an element). */
    @Override
    public void readValue(DicomInputStream dis, Attributes attrs) throws IOException {
        if (vr == null) {
            throw new IOException(String.format("Unexpected (%04X,%04X) at %d", tag >>> 16, tag & 0xFFFF, pos));
        }
        if (length == -1) {
            if (tag == Tag.PixelData || vr == VR.OB || vr == VR.OW) {
                readFragments(attrs);
            } else {
                // SQ, or UN of undefined length, which holds a sequence (PS3.5 6.2.2)
                readSequence(attrs);
            }
            return;
        }
        if (vr == VR.SQ) {
            readSequence(attrs);
            return;
        }
        if (isBulkData()) {
            if (includeBulkData == IncludeBulkData.URI) {
                attrs.setValue(tag, vr, new BulkData(file, pos, valueLength()));
            }
            skipFully(length);
            return;
        }
        byte[] b = readBytes(valueLength());
        if (b.length == 0) {
            attrs.setNull(tag, vr);
        } else if (vr.isStringType()) {
            String text = attrs.getSpecificCharacterSet().decode(b, 0, b.length);
            attrs.setValue(tag, vr, Attributes.splitText(vr, text));
        } else {
            attrs.setValue(tag, vr, b);
        }
    }

    private void readSequence(Attributes attrs) throws IOException {
        Sequence seq = attrs.newSequence(tag, 4);
        readContent(() -> handler.readValue(this, seq));
    }

    /** Reads the current item into a new item of seq (the default handling of an item). */
    @Override
    public void readValue(DicomInputStream dis, Sequence seq) throws IOException {
        Attributes item = new Attributes();
        seq.add(item);
        readContent(() -> handler.readValue(this, item));
    }

    private void readFragments(Attributes attrs) throws IOException {
        if (isBulkData() && includeBulkData == IncludeBulkData.NO) {
            skipFully(-1);
            return;
        }
        bulkFragments = isBulkData();
        Fragments frags = new Fragments();
        attrs.setValue(tag, vr, frags);
        readContent(() -> handler.readValue(this, frags));
    }

    /** Reads the current item as the next fragment (the default handling of a fragment). */
    @Override
    public void readValue(DicomInputStream dis, Fragments frags) throws IOException {
        if (bulkFragments) {
            frags.add(new BulkData(file, pos, valueLength()));
            skipFully(length);
        } else {
            frags.add(readBytes(valueLength()));
        }
    }

    @Override
    public void startDataset(DicomInputStream dis) {
    }

    @Override
    public void endDataset(DicomInputStream dis) {
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
