/*
 * Stand-in for dcm4che's org.dcm4che3.net.DimseRSP (dcm4che is not served by Maven Central).
 * Written from this project's callers.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Collects the responses to one request for a caller that reads them one by one.
 */
public class DimseRSP extends DimseRSPHandler {

    private final Deque<Attributes> commands = new ArrayDeque<>();
    private boolean finished;
    private boolean closed;

    DimseRSP(int msgId) {
        super(msgId);
    }

    @Override
    public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        commands.add(cmd);
        notifyAll();
    }

    @Override
    synchronized void onClose(Association as) {
        closed = true;
        notifyAll();
    }

    /**
     * Waits for the next response: true when one arrived, false once the final one was taken.
     *
     * @throws IOException when the association closed before the final response
     */
    public synchronized boolean next() throws IOException, InterruptedException {
        if (finished) {
            return false;
        }
        while (commands.isEmpty() && !closed) {
            wait();
        }
        if (commands.isEmpty()) {
            throw new IOException("Association closed before the response arrived");
        }
        finished = !Status.isPending(commands.remove().getInt(Tag.Status, -1));
        return true;
    }
}
