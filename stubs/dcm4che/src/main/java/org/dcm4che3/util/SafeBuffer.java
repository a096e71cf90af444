// Stands in for dcm4che's org.dcm4che3.util.SafeBuffer (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.util;

import java.nio.Buffer;

public final class SafeBuffer {

    private SafeBuffer() {
    }

    /** Clears the buffer (position 0, limit at capacity) for the next fill. */
    public static Buffer clear(Buffer buf) {
        return buf.clear();
    }
}
