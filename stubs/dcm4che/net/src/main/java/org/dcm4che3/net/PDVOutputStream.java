/*
 * Part of the stand-in for dcm4che's network layer (dcm4che is not served by Maven Central).
 * Written from DICOM PS3.8 9.3.5 (P-DATA-TF) and E.2 (message control header).
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Cuts a command or data set into presentation data values of at most the peer's maximum length,
 * one per P-DATA-TF PDU; close() sends the rest as the last fragment.
 */
final class PDVOutputStream extends OutputStream {

    private final Association as;
    private final int pcid;
    private final boolean command;
    private final byte[] buf;
    private int count;

    PDVOutputStream(Association as, int pcid, boolean command, int maxLength) {
        this.as = as;
        this.pcid = pcid;
        this.command = command;
        this.buf = new byte[maxLength];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A full buffer goes out only when more follows, so the last fragment is never empty.
            if (count == buf.length) {
                send(false);
            }
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void close() throws IOException {
        send(true);
    }

    private void send(boolean last) throws IOException {
        as.writePDV(pcid, (command ? 1 : 0) | (last ? 2 : 0), buf, count);
        count = 0;
    }
}
