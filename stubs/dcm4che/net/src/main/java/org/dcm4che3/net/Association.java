/*
 * Stand-in for dcm4che's org.dcm4che3.net.Association (dcm4che is not served by Maven Central).
 * Written from this project's callers, DICOM PS3.8 (upper layer PDUs and the requestor's side of
 * the state machine) and PS3.7 (DIMSE-C: C-ECHO, C-STORE, C-FIND, C-CANCEL).
 */
package org.dcm4che3.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An association this side requested. After {@link ApplicationEntity#connect} it is in Sta6; a
 * reader running on the device executor receives P-DATA (DIMSE responses, handed to the request's
 * {@link DimseRSPHandler}), A-RELEASE and A-ABORT PDUs, and every way out ends in Sta1 with the
 * socket closed.
 */
public class Association {
    private static final Logger LOG = LoggerFactory.getLogger(Association.class);

    // PDU types (PS3.8 9.3.1)
    private static final int A_ASSOCIATE_RQ = 1;
    private static final int A_ASSOCIATE_AC = 2;
    private static final int A_ASSOCIATE_RJ = 3;
    private static final int P_DATA_TF = 4;
    private static final int A_RELEASE_RQ = 5;
    private static final int A_RELEASE_RP = 6;
    private static final int A_ABORT = 7;
    // Command fields (PS3.7 E.1)
    private static final int C_STORE_RQ = 0x0001;
    private static final int C_FIND_RQ = 0x0020;
    private static final int C_ECHO_RQ = 0x0030;
    private static final int C_CANCEL_RQ = 0x0FFF;
    private static final int RSP = 0x8000;
    /** Command Data Set Type: 0101H means no data set, any other value one follows. */
    private static final int NO_DATASET = 0x0101;
    private static final int DATASET = 0x0000;
    /** P-DATA-TF length used when the peer states no limit. */
    private static final int DEFAULT_PDU_LENGTH = 16384;

    private final ApplicationEntity ae;
    private final Connection conn;
    private final Socket sock;
    private final DataInputStream in;
    private final OutputStream out;
    private final AAssociateRQ rq;
    private AAssociateAC ac;
    private volatile State state = State.Sta5;
    private final AtomicInteger messageID = new AtomicInteger();
    /** Outstanding requests by message ID; guarded by this. */
    private final Map<Integer, DimseRSPHandler> rspHandlers = new HashMap<>();
    /** The one running timer: response, release or idle; guarded by this. */
    private ScheduledFuture<?> timer;
    /** Serializes whole DIMSE messages, so their PDVs never interleave. */
    private final Object messageLock = new Object();
    // Reader-thread state of the message being received
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Attributes receivedCmd;

    Association(ApplicationEntity ae, Connection conn, Socket sock, AAssociateRQ rq) throws IOException {
        this.ae = ae;
        this.conn = conn;
        this.sock = sock;
        this.rq = rq;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = sock.getOutputStream();
    }

    public State getState() {
        return state;
    }

    public Socket getSocket() {
        return sock;
    }

    public AAssociateRQ getAAssociateRQ() {
        return rq;
    }

    public AAssociateAC getAAssociateAC() {
        return ac;
    }

    public boolean isReadyForDataTransfer() {
        return state == State.Sta6;
    }

    /** Message IDs 1 to 65535, then again from 1. */
    public int nextMessageID() {
        return (messageID.getAndIncrement() & 0xFFFF) % 0xFFFF + 1;
    }

    /** The transfer syntaxes the peer accepted for this SOP class; empty when none. */
    public Set<String> getTransferSyntaxesFor(String cuid) {
        Set<String> tss = new LinkedHashSet<>();
        accepted(cuid).forEach(pc -> tss.add(pc.getTransferSyntaxes()[0]));
        return tss;
    }

    /** C-ECHO-RQ; the returned response's next() waits for the C-ECHO-RSP. */
    public DimseRSP cecho() throws IOException, InterruptedException {
        DimseRSP rsp = new DimseRSP(nextMessageID());
        PresentationContext pc = presentationContext(UID.Verification, null);
        invoke(pc, command(C_ECHO_RQ, UID.Verification, rsp.getMessageID(), NO_DATASET), null, rsp,
                conn.getResponseTimeout());
        return rsp;
    }

    /**
     * C-FIND-RQ with these keys; the pending responses and the final one go to the handler.
     *
     * @param tsuid transfer syntax of the keys, null for the one accepted for the SOP class
     */
    public void cfind(String cuid, int priority, Attributes keys, String tsuid, DimseRSPHandler handler)
            throws IOException, InterruptedException {
        PresentationContext pc = presentationContext(cuid, tsuid);
        Attributes cmd = command(C_FIND_RQ, cuid, handler.getMessageID(), DATASET);
        cmd.setInt(Tag.Priority, VR.US, priority);
        invoke(pc, cmd, (out, ts) -> new DicomOutputStream(out, ts).writeDataset(null, keys), handler,
                conn.getResponseTimeout());
    }

    /**
     * C-STORE-RQ; the data set is written from the writer before this returns, the response goes
     * to the handler.
     */
    public void cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid,
            DimseRSPHandler handler) throws IOException, InterruptedException {
        PresentationContext pc = presentationContext(cuid, tsuid);
        Attributes cmd = command(C_STORE_RQ, cuid, handler.getMessageID(), DATASET);
        cmd.setInt(Tag.Priority, VR.US, priority);
        cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        invoke(pc, cmd, data, handler, conn.getStoreTimeout());
    }

    /** Waits until every request got its final response (its handler has run) or the association closed. */
    public synchronized void waitForOutstandingRSP() throws InterruptedException {
        while (!rspHandlers.isEmpty() && state != State.Sta1) {
            wait();
        }
    }

    /** Waits until the transport connection is closed. */
    public synchronized void waitForSocketClose() throws InterruptedException {
        while (state != State.Sta1) {
            wait();
        }
    }

    /** Sends A-RELEASE-RQ (Sta6 to Sta7); the reader closes the socket on the A-RELEASE-RP. */
    public void release() throws IOException {
        synchronized (this) {
            if (state != State.Sta6) {
                throw new IllegalStateException("Release in " + state);
            }
            state = State.Sta7;
            startTimer(conn.getReleaseTimeout(), this::abort);
        }
        LOG.info("{} << A-RELEASE-RQ", this);
        writePDU(A_RELEASE_RQ, new byte[4]);
    }

    /** Sends A-ABORT as service user and closes the socket. */
    public void abort() {
        abort(new AAbort(AAbort.UL_SERVICE_USER, AAbort.REASON_NOT_SPECIFIED));
    }

    private void abort(AAbort aa) {
        if (state == State.Sta1) {
            return;
        }
        LOG.info("{} << {}", this, aa.getMessage());
        try {
            writePDU(A_ABORT, new byte[] {0, 0, (byte) aa.getSource(), (byte) aa.getReason()});
        } catch (IOException e) {
            LOG.debug("{}: failed to send A-ABORT", this, e);
        }
        closeSocket();
    }

    /** Sends the A-ASSOCIATE-RQ and reads the answer (Sta5), within the request timeout. */
    void negotiate() throws IOException {
        conn.addAssociation(this);
        LOG.info("{} << A-ASSOCIATE-RQ {}", this, rq);
        try {
            writePDU(A_ASSOCIATE_RQ, rq.toBytes());
            sock.setSoTimeout(conn.getRequestTimeout());
            int type = in.read();
            byte[] body = type < 0 ? null : readPDUBody();
            sock.setSoTimeout(0);
            if (type == A_ASSOCIATE_AC) {
                ac = AAssociateAC.read(body);
                LOG.info("{} >> A-ASSOCIATE-AC {}", this, ac);
                synchronized (this) {
                    state = State.Sta6;
                    startTimer(conn.getIdleTimeout(), this::releaseIdle);
                }
                return;
            }
            if (type == A_ASSOCIATE_RJ) {
                throw new AAssociateRJ(body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF);
            }
            if (type == A_ABORT) {
                throw new AAbort(body[2] & 0xFF, body[3] & 0xFF);
            }
            if (type < 0) {
                throw new IOException("Connection closed by the peer before A-ASSOCIATE-AC");
            }
            AAbort aa = new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU);
            abort(aa);
            throw aa;
        } catch (SocketTimeoutException e) {
            abort();
            throw new SocketTimeoutException("No A-ASSOCIATE-AC within " + conn.getRequestTimeout() + " ms");
        } finally {
            if (state != State.Sta6) {
                closeSocket();
            }
        }
    }

    /** The reader: runs on the device executor until the association ends. */
    void readLoop() {
        try {
            while (state != State.Sta1) {
                int type = in.read();
                if (type < 0) {
                    LOG.info("{}: connection closed by the peer in {}", this, state);
                    break;
                }
                byte[] body = readPDUBody();
                switch (type) {
                    case P_DATA_TF -> onPData(body);
                    case A_RELEASE_RQ -> onReleaseRQ();
                    case A_RELEASE_RP -> onReleaseRP();
                    case A_ABORT -> {
                        LOG.info("{} >> {}", this, new AAbort(body[2] & 0xFF, body[3] & 0xFF).getMessage());
                        closeSocket();
                    }
                    default -> abort(new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (state != State.Sta1) {
                LOG.info("{}: {}", this, e.toString());
                abort(new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.REASON_NOT_SPECIFIED));
            }
        } finally {
            closeSocket();
        }
    }

    private byte[] readPDUBody() throws IOException {
        in.readUnsignedByte();
        return in.readNBytes(in.readInt());
    }

    private void onReleaseRQ() throws IOException {
        LOG.info("{} >> A-RELEASE-RQ", this);
        if (state == State.Sta7) {
            // Release collision, requestor side: answer, then still wait for the peer's RP.
            state = State.Sta11;
            writePDU(A_RELEASE_RP, new byte[4]);
        } else {
            writePDU(A_RELEASE_RP, new byte[4]);
            closeSocket();
        }
    }

    private void onReleaseRP() {
        LOG.info("{} >> A-RELEASE-RP", this);
        if (state == State.Sta7 || state == State.Sta11) {
            closeSocket();
        } else {
            abort(new AAbort(AAbort.UL_SERVICE_PROVIDER, AAbort.UNEXPECTED_PDU));
        }
    }

    /** Collects the PDVs of one message: the command, then the data set when the command has one. */
    private void onPData(byte[] body) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(body);
        while (buf.remaining() > 0) {
            int length = buf.getInt();
            int pcid = buf.get() & 0xFF;
            int mch = buf.get() & 0xFF;
            received.write(body, buf.position(), length - 2);
            buf.position(buf.position() + length - 2);
            if ((mch & 2) == 0) {
                continue;
            }
            PresentationContext pc = ac.getPresentationContext(pcid);
            if (pc == null) {
                throw new IOException("P-DATA-TF for unknown presentation context " + pcid);
            }
            if ((mch & 1) != 0) {
                receivedCmd = decode(UID.ImplicitVRLittleEndian);
                if (receivedCmd.getInt(Tag.CommandDataSetType, 0) == NO_DATASET) {
                    onDimse(receivedCmd, new Attributes());
                }
            } else if (receivedCmd != null) {
                onDimse(receivedCmd, decode(pc.getTransferSyntaxes()[0]));
            }
        }
    }

    private Attributes decode(String tsuid) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(new ByteArrayInputStream(received.toByteArray()), tsuid)) {
            return dis.readDataset();
        } finally {
            received.reset();
        }
    }

    private void onDimse(Attributes cmd, Attributes data) {
        receivedCmd = null;
        int field = cmd.getInt(Tag.CommandField, 0);
        if ((field & RSP) == 0) {
            LOG.warn("{}: ignored request {}H from the peer", this, Integer.toHexString(field));
            return;
        }
        int msgId = cmd.getInt(Tag.MessageIDBeingRespondedTo, -1);
        boolean pending = Status.isPending(cmd.getInt(Tag.Status, -1));
        DimseRSPHandler handler;
        synchronized (this) {
            handler = rspHandlers.get(msgId);
            if (pending) {
                startTimer(conn.getResponseTimeout(), this::abort);
            }
        }
        LOG.debug("{} >> response {}H to {}: {}", this, Integer.toHexString(field), msgId, cmd);
        if (handler == null) {
            LOG.warn("{}: no request with message ID {}", this, msgId);
            return;
        }
        handler.onDimseRSP(this, cmd, data);
        if (!pending) {
            synchronized (this) {
                rspHandlers.remove(msgId);
                if (rspHandlers.isEmpty() && state == State.Sta6) {
                    startTimer(conn.getIdleTimeout(), this::releaseIdle);
                }
                notifyAll();
            }
        }
    }

    /** C-CANCEL-RQ for an outstanding request. */
    void cancel(int pcid, int msgId) throws IOException {
        Attributes cmd = new Attributes();
        cmd.setInt(Tag.CommandField, VR.US, C_CANCEL_RQ);
        cmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, msgId);
        cmd.setInt(Tag.CommandDataSetType, VR.US, NO_DATASET);
        LOG.debug("{} << C-CANCEL-RQ for {}", this, msgId);
        writeMessage(pcid, cmd, null, null);
    }

    private static Attributes command(int field, String cuid, int msgId, int dataSetType) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        cmd.setInt(Tag.CommandField, VR.US, field);
        cmd.setInt(Tag.MessageID, VR.US, msgId);
        cmd.setInt(Tag.CommandDataSetType, VR.US, dataSetType);
        return cmd;
    }

    private void invoke(PresentationContext pc, Attributes cmd, DataWriter data, DimseRSPHandler handler,
            int timeout) throws IOException {
        if (state != State.Sta6) {
            throw new IOException(this + " is not ready for data transfer: " + state);
        }
        handler.setPCID(pc.getPCID());
        synchronized (this) {
            rspHandlers.put(handler.getMessageID(), handler);
            startTimer(timeout, this::abort);
        }
        LOG.debug("{} << request {}", this, cmd);
        writeMessage(pc.getPCID(), cmd, data, pc.getTransferSyntaxes()[0]);
    }

    /**
     * The command set goes in Implicit VR Little Endian, led by its group length (PS3.7 6.3.1),
     * which DicomOutputStream computes.
     */
    private void writeMessage(int pcid, Attributes cmd, DataWriter data, String tsuid) throws IOException {
        cmd.setNull(Tag.CommandGroupLength, VR.UL);
        int maxLength = (ac.getMaxPDULength() == 0 ? DEFAULT_PDU_LENGTH : ac.getMaxPDULength()) - 6;
        synchronized (messageLock) {
            try (PDVOutputStream pdv = new PDVOutputStream(this, pcid, true, maxLength)) {
                new DicomOutputStream(pdv, UID.ImplicitVRLittleEndian).writeDataset(null, cmd);
            }
            if (data != null) {
                try (PDVOutputStream pdv = new PDVOutputStream(this, pcid, false, maxLength)) {
                    data.writeTo(pdv, tsuid);
                }
            }
        }
    }

    /** One PDV per P-DATA-TF PDU. */
    void writePDV(int pcid, int mch, byte[] b, int len) throws IOException {
        byte[] body = new byte[len + 6];
        ByteBuffer.wrap(body).putInt(len + 2).put((byte) pcid).put((byte) mch).put(b, 0, len);
        writePDU(P_DATA_TF, body);
    }

    private void writePDU(int type, byte[] body) throws IOException {
        ScheduledFuture<?> sendTimer = null;
        int sendTimeout = conn.getSendTimeout();
        if (sendTimeout > 0 && ae.getDevice().getScheduledExecutor() != null) {
            // A blocked write holds the output, so the timeout can only close the socket.
            sendTimer = ae.getDevice().getScheduledExecutor().schedule(this::closeSocket, sendTimeout,
                    TimeUnit.MILLISECONDS);
        }
        try {
            synchronized (out) {
                out.write(ByteBuffer.allocate(6).put((byte) type).put((byte) 0).putInt(body.length).array());
                out.write(body);
                out.flush();
            }
        } finally {
            if (sendTimer != null) {
                sendTimer.cancel(false);
            }
        }
    }

    /** An accepted context for the SOP class (and transfer syntax, when given). */
    private PresentationContext presentationContext(String cuid, String tsuid) throws IOException {
        for (PresentationContext pc : accepted(cuid)) {
            if (tsuid == null || tsuid.equals(pc.getTransferSyntaxes()[0])) {
                return pc;
            }
        }
        throw new IOException("No accepted presentation context for " + cuid + (tsuid == null ? "" : " with " + tsuid));
    }

    /** The contexts the peer accepted for the SOP class, in the order proposed. */
    private List<PresentationContext> accepted(String cuid) {
        List<PresentationContext> pcs = new ArrayList<>();
        for (PresentationContext proposed : rq.getPresentationContexts()) {
            PresentationContext pc = ac.getPresentationContext(proposed.getPCID());
            if (proposed.getAbstractSyntax().equals(cuid) && pc != null && pc.getResult() == 0) {
                pcs.add(pc);
            }
        }
        return pcs;
    }

    /** Runs the action after ms milliseconds, replacing the running timer; 0 only stops it. Caller holds this. */
    private void startTimer(int ms, Runnable action) {
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
        if (ms > 0 && ae.getDevice().getScheduledExecutor() != null) {
            timer = ae.getDevice().getScheduledExecutor().schedule(() -> {
                LOG.info("{}: timeout of {} ms in {}", this, ms, state);
                action.run();
            }, ms, TimeUnit.MILLISECONDS);
        }
    }

    private void releaseIdle() {
        try {
            synchronized (this) {
                if (state != State.Sta6 || !rspHandlers.isEmpty()) {
                    return;
                }
            }
            release();
        } catch (IOException | IllegalStateException e) {
            LOG.debug("{}: idle release failed", this, e);
            abort();
        }
    }

    /** Ends in Sta1; requests still waiting for a response learn through their handler. */
    private void closeSocket() {
        List<DimseRSPHandler> waiting;
        synchronized (this) {
            if (state == State.Sta1) {
                return;
            }
            state = State.Sta1;
            startTimer(0, null);
            try {
                sock.close();
            } catch (IOException e) {
                LOG.debug("{}: close failed", this, e);
            }
            waiting = new ArrayList<>(rspHandlers.values());
            rspHandlers.clear();
            notifyAll();
        }
        conn.removeAssociation(this);
        LOG.info("{}: closed", this);
        waiting.forEach(handler -> handler.onClose(this));
    }

    @Override
    public String toString() {
        return rq.getCallingAET() + "->" + rq.getCalledAET();
    }
}
