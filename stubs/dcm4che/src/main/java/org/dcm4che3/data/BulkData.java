// Stands in for dcm4che's org.dcm4che3.data.BulkData (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A value left in its file: the file, the absolute offset of the value's first byte and its length.
 */
public record BulkData(File file, long offset, long longLength) {

    /** Reads the value from its file. */
    public byte[] toBytes() throws IOException {
        if (longLength > Integer.MAX_VALUE - 8) {
            throw new IOException("Bulk data too large to load: " + longLength);
        }
        byte[] b = new byte[(int) longLength];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            raf.readFully(b);
        }
        return b;
    }
}
