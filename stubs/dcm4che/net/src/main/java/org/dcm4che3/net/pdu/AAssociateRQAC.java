/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRQAC (dcm4che is not served by Maven
 * Central). Written from this project's callers and DICOM PS3.8 9.3.2, 9.3.3 and Annex D.
 */
package org.dcm4che3.net.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What A-ASSOCIATE-RQ and -AC share: the AE titles, the presentation contexts by ID and the user
 * information (maximum P-DATA-TF length, implementation class UID and version name).
 */
public abstract class AAssociateRQAC {
    /** PS3.7 A.2.1: the DICOM application context name. */
    static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    static final int ITEM_APP_CONTEXT = 0x10;
    static final int ITEM_PC_RQ = 0x20;
    static final int ITEM_PC_AC = 0x21;
    static final int ITEM_ABSTRACT_SYNTAX = 0x30;
    static final int ITEM_TRANSFER_SYNTAX = 0x40;
    static final int ITEM_USER_INFO = 0x50;
    static final int SUB_MAX_LENGTH = 0x51;
    static final int SUB_IMPL_CLASS_UID = 0x52;
    static final int SUB_IMPL_VERSION = 0x55;
    /** Largest P-DATA-TF variable field this side receives. */
    static final int MAX_PDU_LENGTH = 16384;
    /** This stand-in's own implementation class UID (a UUID-derived 2.25 UID, PS3.5 B.2). */
    static final String IMPL_CLASS_UID = "2.25.7632712458324853336333531899202289075";

    private String calledAET;
    private String callingAET;
    private String implClassUID = IMPL_CLASS_UID;
    private String implVersionName;
    private int maxPDULength = MAX_PDU_LENGTH;
    private final Map<Integer, PresentationContext> pcs = new LinkedHashMap<>();

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    public void setImplClassUID(String implClassUID) {
        this.implClassUID = implClassUID;
    }

    public void setImplVersionName(String implVersionName) {
        this.implVersionName = implVersionName;
    }

    /**
     * Maximum length of a P-DATA-TF variable field the sender of this PDU receives; 0 means no
     * limit.
     */
    public int getMaxPDULength() {
        return maxPDULength;
    }

    /** A context with an ID already present replaces it. */
    public void addPresentationContext(PresentationContext pc) {
        pcs.put(pc.getPCID(), pc);
    }

    public int getNumberOfPresentationContexts() {
        return pcs.size();
    }

    /** The context with this ID, or null. */
    public PresentationContext getPresentationContext(int pcid) {
        return pcs.get(pcid);
    }

    /** In the order they were added. */
    public Collection<PresentationContext> getPresentationContexts() {
        return Collections.unmodifiableCollection(pcs.values());
    }

    /** The PDU's variable field (after the 6-byte PDU header). */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(1); // protocol version
        out.writeShort(0);
        out.write(aet(calledAET));
        out.write(aet(callingAET));
        out.write(new byte[32]);
        writeItem(out, ITEM_APP_CONTEXT, ascii(APPLICATION_CONTEXT));
        for (PresentationContext pc : pcs.values()) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            DataOutputStream itemOut = new DataOutputStream(item);
            itemOut.write(new byte[] {(byte) pc.getPCID(), 0, 0, 0});
            writeItem(itemOut, ITEM_ABSTRACT_SYNTAX, ascii(pc.getAbstractSyntax()));
            for (String ts : pc.getTransferSyntaxes()) {
                writeItem(itemOut, ITEM_TRANSFER_SYNTAX, ascii(ts));
            }
            writeItem(out, ITEM_PC_RQ, item.toByteArray());
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        DataOutputStream userOut = new DataOutputStream(user);
        writeItem(userOut, SUB_MAX_LENGTH, ByteBuffer.allocate(4).putInt(maxPDULength).array());
        writeItem(userOut, SUB_IMPL_CLASS_UID, ascii(implClassUID));
        if (implVersionName != null && !implVersionName.isEmpty()) {
            writeItem(userOut, SUB_IMPL_VERSION, ascii(implVersionName));
        }
        writeItem(out, ITEM_USER_INFO, user.toByteArray());
        return body.toByteArray();
    }

    /** Reads an A-ASSOCIATE-AC variable field (PS3.8 Table 9-17). */
    void parse(byte[] body) throws IOException {
        calledAET = trim(Arrays.copyOfRange(body, 4, 20));
        callingAET = trim(Arrays.copyOfRange(body, 20, 36));
        for (Map.Entry<Integer, byte[]> item : items(body, 68)) {
            byte[] value = item.getValue();
            if (item.getKey() == ITEM_PC_AC) {
                // ID, reserved, result, reserved, then the transfer syntax sub-item
                String ts = "";
                for (Map.Entry<Integer, byte[]> sub : items(value, 4)) {
                    if (sub.getKey() == ITEM_TRANSFER_SYNTAX) {
                        ts = trim(sub.getValue());
                    }
                }
                addPresentationContext(new PresentationContext(value[0] & 0xFF, value[2] & 0xFF, null, ts));
            } else if (item.getKey() == ITEM_USER_INFO) {
                for (Map.Entry<Integer, byte[]> sub : items(value, 0)) {
                    byte[] v = sub.getValue();
                    if (sub.getKey() == SUB_MAX_LENGTH && v.length == 4) {
                        maxPDULength = ByteBuffer.wrap(v).getInt();
                    } else if (sub.getKey() == SUB_IMPL_CLASS_UID) {
                        implClassUID = trim(v);
                    } else if (sub.getKey() == SUB_IMPL_VERSION) {
                        implVersionName = trim(v);
                    }
                }
            }
        }
    }

    /** The (sub-)items of b from off on, each a type, a reserved byte, a 2-byte length and the value. */
    private static List<Map.Entry<Integer, byte[]>> items(byte[] b, int off) throws IOException {
        List<Map.Entry<Integer, byte[]>> items = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, off, b.length - off));
        while (in.available() > 0) {
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            items.add(Map.entry(type, in.readNBytes(in.readUnsignedShort())));
        }
        return items;
    }

    private static void writeItem(DataOutputStream out, int type, byte[] value) throws IOException {
        out.writeByte(type);
        out.writeByte(0);
        out.writeShort(value.length);
        out.write(value);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** AE titles are 16 bytes, padded with spaces (PS3.8 9.3.2). */
    private static byte[] aet(String aet) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) ' ');
        byte[] s = ascii(aet == null ? "" : aet);
        System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
        return b;
    }

    private static String trim(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + callingAET + "->" + calledAET + ", impl=" + implClassUID + " "
                + implVersionName + ", maxPDU=" + maxPDULength + ", pcs=" + pcs.values() + "]";
    }
}
