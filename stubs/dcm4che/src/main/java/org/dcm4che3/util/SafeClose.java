// Stands in for dcm4che's org.dcm4che3.util.SafeClose (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.util;

import java.io.Closeable;
import java.io.IOException;

public final class SafeClose {

    private SafeClose() {
    }

    /** Closes quietly: null is ignored and an IOException on close is dropped. */
    public static void close(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
