/*
 * Stand-in for dcm4che's org.dcm4che3.net.InputStreamDataWriter (dcm4che is not served by Maven
 * Central). Written from this project's callers.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the rest of a stream as the data set; the stream must already be in the transfer syntax
 * of the presentation context.
 */
public class InputStreamDataWriter implements DataWriter {

    private final InputStream in;

    public InputStreamDataWriter(InputStream in) {
        this.in = in;
    }

    @Override
    public void writeTo(OutputStream out, String tsuid) throws IOException {
        in.transferTo(out);
    }
}
