// Stands in for dcm4che's org.dcm4che3.data.BulkData (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A value left in its file: the file, the absolute offset of the value's first byte and its length.
 */
public class BulkData {

    private final File file;
    private final long offset;
    private final long length;

    public BulkData(File file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    public File file() {
        return file;
    }

    public long offset() {
        return offset;
    }

    public long longLength() {
        return length;
    }

    /** Reads the value from its file. */
    public byte[] toBytes() throws IOException {
        if (length > Integer.MAX_VALUE - 8) {
            throw new IOException("Bulk data too large to load: " + length);
        }
        byte[] b = new byte[(int) length];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            raf.readFully(b);
        }
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BulkData other)) {
            return false;
        }
        return offset == other.offset && length == other.length && file.equals(other.file);
    }

    @Override
    public int hashCode() {
        return file.hashCode() * 31 + Long.hashCode(offset) * 17 + Long.hashCode(length);
    }

    @Override
    public String toString() {
        return "BulkData[" + file + ", offset=" + offset + ", length=" + length + "]";
    }
}
