// Stands in for dcm4che's org.dcm4che3.io.DicomOutputStream (dcm4che is not served by Maven
// Central). Written from the project's callers and DICOM PS3.5 (data set encoding, 7.1 / 7.5 /
// A.4) and PS3.10 (file format, 7.1).
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Writes DICOM files (preamble, File Meta Information, data set) or bare data sets in Implicit or
 * Explicit VR Little Endian. Sequences and items are written with undefined length. A group
 * length element (gggg,0000) present in a data set is written with the recomputed length of its
 * group; the meta group length (0002,0000) is always written.
 */
public class DicomOutputStream extends FilterOutputStream {

    private final byte[] buf = new byte[8];
    private boolean explicitVR;

    /** A file; the data set is written in the transfer syntax of the meta given to writeDataset. */
    public DicomOutputStream(File file) throws IOException {
        this(new BufferedOutputStream(new FileOutputStream(file), 65536), true);
    }

    /** A bare data set (writeDataset(null, attrs)) in the given transfer syntax. */
    public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
        this(out, DicomInputStream.isExplicitVR(tsuid));
    }

    private DicomOutputStream(OutputStream out, boolean explicitVR) {
        super(out);
        this.explicitVR = explicitVR;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * With fmi: the 128-byte preamble, "DICM", the group 0002 elements of fmi (explicit VR little
     * endian, with the computed group length), then the data set in fmi's Transfer Syntax UID.
     * Without fmi: only the data set, in this stream's transfer syntax.
     */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            String tsuid = fmi.getString(Tag.TransferSyntaxUID, "");
            if (tsuid.isEmpty()) {
                throw new IOException("Missing Transfer Syntax UID in the file meta information");
            }
            boolean explicitDataset = DicomInputStream.isExplicitVR(tsuid);
            write(new byte[128]);
            write("DICM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream group = new ByteArrayOutputStream(256);
            DicomOutputStream meta = new DicomOutputStream(group, true);
            for (int tag : fmi.tags()) {
                if ((tag >>> 16) == 0x0002 && tag != Tag.FileMetaInformationGroupLength) {
                    meta.writeElement(fmi, tag);
                }
            }
            explicitVR = true;
            writeGroupLength(Tag.FileMetaInformationGroupLength, group.size());
            group.writeTo(out);
            explicitVR = explicitDataset;
        }
        writeAttributes(dataset);
    }

    private void writeAttributes(Attributes attrs) throws IOException {
        int[] tags = attrs.tags();
        for (int i = 0; i < tags.length; i++) {
            int tag = tags[i];
            if ((tag & 0xFFFF) != 0) {
                writeElement(attrs, tag);
                continue;
            }
            // group length: encode the rest of the group first to know its length
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            DicomOutputStream rest = new DicomOutputStream(group, explicitVR);
            while (i + 1 < tags.length && (tags[i + 1] >>> 16) == (tag >>> 16)) {
                rest.writeElement(attrs, tags[++i]);
            }
            writeGroupLength(tag, group.size());
            group.writeTo(out);
        }
    }

    private void writeGroupLength(int tag, int length) throws IOException {
        writeHeader(tag, VR.UL, 4);
        putInt(length);
        out.write(buf, 0, 4);
    }

    private void writeElement(Attributes attrs, int tag) throws IOException {
        VR vr = attrs.getVR(tag);
        Object value = attrs.getValue(tag);
        if (value instanceof Sequence sq) {
            writeHeader(tag, VR.SQ, -1);
            for (Attributes item : sq) {
                writeHeader(Tag.Item, null, -1);
                writeAttributes(item);
                writeHeader(Tag.ItemDelimitationItem, null, 0);
            }
            writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } else if (value instanceof Fragments frags) {
            writeHeader(tag, vr, -1);
            for (Object frag : frags) {
                if (frag instanceof BulkData bulkData) {
                    writeBulkData(Tag.Item, null, bulkData);
                } else {
                    writeAttribute(Tag.Item, null, (byte[]) frag);
                }
            }
            writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } else if (value instanceof BulkData bulkData) {
            writeBulkData(tag, vr, bulkData);
        } else {
            writeAttribute(tag, vr, attrs.getBytes(tag));
        }
    }

    private void writeBulkData(int tag, VR vr, BulkData bulkData) throws IOException {
        long len = bulkData.longLength();
        writeHeader(tag, vr, (int) ((len + 1) & ~1L));
        byte[] chunk = new byte[65536];
        try (RandomAccessFile raf = new RandomAccessFile(bulkData.file(), "r")) {
            raf.seek(bulkData.offset());
            for (long left = len; left > 0; ) {
                int n = raf.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (n < 0) {
                    throw new IOException("Bulk data beyond the end of " + bulkData.file());
                }
                out.write(chunk, 0, n);
                left -= n;
            }
        }
        if ((len & 1) != 0) {
            out.write(0);
        }
    }

    /**
     * An element (or, with a null VR, an item) header. length -1 writes undefined length. In
     * explicit VR, VRs with a 2-byte length field take at most 65534 bytes.
     */
    public void writeHeader(int tag, VR vr, int length) throws IOException {
        putShort(tag >>> 16, 0);
        putShort(tag, 2);
        out.write(buf, 0, 4);
        if (vr != null && explicitVR) {
            out.write(vr.name().charAt(0));
            out.write(vr.name().charAt(1));
            if (!vr.hasLongLength()) {
                if (length < 0 || length > 0xFFFF) {
                    throw new IOException(String.format("Value of (%04X,%04X) %s too long: %d",
                            tag >>> 16, tag & 0xFFFF, vr, length & 0xFFFFFFFFL));
                }
                putShort(length, 0);
                out.write(buf, 0, 2);
                return;
            }
            out.write(0);
            out.write(0);
        }
        putInt(length);
        out.write(buf, 0, 4);
    }

    /** Header and value, padded to even length (a space for text VRs, else NUL). */
    public void writeAttribute(int tag, VR vr, byte[] value) throws IOException {
        boolean pad = (value.length & 1) != 0;
        writeHeader(tag, vr, value.length + (pad ? 1 : 0));
        out.write(value);
        if (pad) {
            out.write(vr == null ? 0 : vr.paddingByte());
        }
    }

    private void putShort(int v, int off) {
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >>> 8);
    }

    private void putInt(int v) {
        putShort(v, 0);
        putShort(v >>> 16, 2);
    }
}
