/*
 * Extends the dcm4che Attributes container with helpers for several jobs: reading a DICOM file
 * into itself, writing itself out as a Part 10 file (optionally followed by pixel data or another
 * value taken from a raw file), rewriting tags of an existing file, and probing whether a file is
 * DICOM. Every write path goes through writeDataSet, which builds fresh file meta information from
 * the UIDs held here and writes only the non-group-0002 elements as the data set. Reads use bulk
 * data as URIs, so pixel values are collected as BulkData pointers in a DicomReadHandler, which
 * writePixelDataTo later uses to copy raw bytes from the source file. Each instance carries a
 * construction time stamp that takes part in equals and hashCode.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.ModuleUtils;
import com.ellerel.dicom.exceptions.IODException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.BasicBulkDataDescriptor;
import org.dcm4che3.io.DicomInputHandler;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.SafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAttributes extends Attributes {
    private static final Logger LOG = LoggerFactory.getLogger(BaseAttributes.class);
    private static final String EMPTY_TAGS_LIST_TO_WRITE = "Empty tags list to write";
    public static final String MISSING_DICOM_FILE_PATH = "Missing DICOM file path";
    /**
     * Size of buf, the per-instance buffer that copy reuses on every call made on this object.
     */
    private static final int BUFFER_SIZE = 8162;
    private static final String FAILED_TO_READ_DICOM = "Failed to read DICOM:{}";
    private static final String FAILED_TO_READ_DICOM_MESSAGE = "Failed to read DICOM";
    private final byte[] buf = new byte[BUFFER_SIZE];
    /**
     * Set from System.nanoTime in each constructor, so two separately built instances with
     * identical elements normally compare unequal.
     */
    private final long stamp;

    public BaseAttributes() {
        stamp = System.nanoTime();
    }

    public BaseAttributes(int initialCapacity) {
        super(initialCapacity);
        stamp = System.nanoTime();
    }

    /**
     * Uses the default capacity and then adds every element of the given container to this one.
     */
    public BaseAttributes(Attributes elements) {
        stamp = System.nanoTime();
        addAll(elements);
    }

    public BaseAttributes(BaseAttributes elements) {
        stamp = System.nanoTime();
        addAll(elements);
    }

    /**
     * Returns an empty list when the sequence is absent or has no items.
     */
    public List<BaseAttributes> getTagSqItems(int tag) {
        return getSqItems(getSequence(tag));
    }

    /**
     * Items that are already BaseAttributes are returned as the same objects, so edits to them
     * change the sequence. Other items are wrapped by the copy constructor, so adding or removing
     * elements on the wrapper does not reach the sequence item.
     */
    public static List<BaseAttributes> getSqItems(Sequence sq) {
        List<BaseAttributes> result = new ArrayList<>();
        if (sq == null || sq.isEmpty()) {
            return result;
        }
        for (Attributes item : sq) {
            if (item instanceof BaseAttributes attributes) {
                result.add(attributes);
            } else {
                result.add(new BaseAttributes(item));
            }
        }
        return result;
    }

    /**
     * Appends tags as one more item, creating the sequence with an initial capacity of 1 when this
     * container does not have it yet.
     */
    public void setSqItems(int sqTag, BaseAttributes tags) {
        Sequence sqItem = getSequence(sqTag);
        if (sqItem == null) {
            sqItem = this.newSequence(sqTag, 1);
        }
        sqItem.add(tags);
    }

    public Sequence getExistingOrNewSq(int sqTag) {
        Sequence sqItem = getSequence(sqTag);
        if (sqItem == null) {
            sqItem = this.newSequence(sqTag, 1);
        }
        return sqItem;
    }

    /**
     * Never returns null: a missing tag yields a zero-length array.
     */
    public String[] getStringItems(int tag) {
        String[] items = super.getStrings(tag);
        if (items == null) {
            return new String[0];
        }
        return items;
    }

    /**
     * All three UIDs must be non-empty, or an IODException names the missing one; a null argument
     * fails with NullPointerException from isEmpty. The capacity of 6 covers the most elements set
     * here, and the two implementation elements are added only when non-empty.
     */
    public Attributes createFileMetaInformation(String iuid, String cuid, String tsuid, String implSopClass, String implVersionName) {
        if (iuid.isEmpty()) {
            throw new IODException("Missing SOP Instance UID");
        }
        if (cuid.isEmpty()) {
            throw new IODException("Missing SOP Class UID");
        }
        if (tsuid.isEmpty()) {
            throw new IODException("Missing Transfer Syntax UID");
        }
        Attributes fmi = new BaseAttributes(6);
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[]{0, 1});
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        if (!implSopClass.isEmpty()) {
            fmi.setString(Tag.ImplementationClassUID, VR.UI, implSopClass);
        }
        if (!implVersionName.isEmpty()) {
            fmi.setString(Tag.ImplementationVersionName, VR.SH, implVersionName);
        }
        return fmi;
    }

    /**
     * SOP Class and SOP Instance UID come from the data set and become the media storage UIDs, so
     * all three UIDs must be present or createFileMetaInformation throws. In that case nothing is
     * written and the finally block still puts back the removed values.
     */
    public void writeDataSet(DicomOutputStream dos) throws IOException {
        String iuid = getString(Tag.SOPInstanceUID, "");
        String cuid = getString(Tag.SOPClassUID, "");

        String tsuid = getString(Tag.TransferSyntaxUID, "");
        String implSopClass = getString(Tag.ImplementationClassUID, "");
        String implVersionName = getString(Tag.ImplementationVersionName, "");
        remove(Tag.TransferSyntaxUID);
        remove(Tag.ImplementationClassUID);
        remove(Tag.ImplementationVersionName);
        try {
            Attributes dataSet = new Attributes();
            // Group 2 elements stay out of the data set because they belong in the meta
            // information: 0x00020010 is skipped and 0x00080018 is copied.
            for (int tag : super.tags()) {
                if (!isGroup2(tag)) {
                    dataSet.setValue(tag, getVR(tag), getValue(tag));
                }
            }
            dos.writeDataset(createFileMetaInformation(iuid, cuid, tsuid, implSopClass, implVersionName), dataSet);
            dataSet.clear();
        } finally {
            // restore the file meta values removed above
            if (!tsuid.isEmpty()) {
                setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
            }
            if (!implSopClass.isEmpty()) {
                setString(Tag.ImplementationClassUID, VR.UI, implSopClass);
            }
            if (!implVersionName.isEmpty()) {
                setString(Tag.ImplementationVersionName, VR.SH, implVersionName);
            }
        }
    }

    /**
     * Formats the tag as eight upper-case hex digits and parses the first four as the group. For
     * example, 0x00020010 gives "0002", which is 2, so the result is true; 0xFFFEE000 gives
     * "FFFE", so the result is false. Any exception yields false.
     */
    public boolean isGroup2(int tag) {
        try {
            String hex = String.format("%08X", tag).substring(0, 4);
            int tagIntVal = Integer.parseInt(hex, 16);
            return tagIntVal == 2;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * try-with-resources closes the stream before either catch runs, so the partial file is closed
     * when it is deleted. An IODException is logged and rethrown as-is, and any other exception is
     * wrapped by failedCreateDicom.
     */
    public void writeData(File dcmFile) {
        if (this.isEmpty()) {
            throw new IODException(EMPTY_TAGS_LIST_TO_WRITE);
        }
        if (ModuleUtils.isEmpty(dcmFile)) {
            throw new IODException(MISSING_DICOM_FILE_PATH);
        }
        try (DicomOutputStream dos = new DicomOutputStream(dcmFile)) {
            this.writeDataSet(dos);
        } catch (IODException e) {
            ModuleUtils.deleteFile(dcmFile);
            LOG.error("Failed to create DICOM:{}", dcmFile);
            throw e;
        } catch (Exception e) {
            ModuleUtils.deleteFile(dcmFile);
            failedCreateDicom(dcmFile, e);
        }
    }

    /**
     * Always ends by throwing, so callers' catch blocks never complete normally.
     */
    public static void failedCreateDicom(File dicomPath, Exception e) {
        LOG.error("Failed to create DICOM:{}", dicomPath);
        throw new IODException("Failed to create DICOM", e);
    }

    /**
     * Writes Pixel Data in encapsulated form: an undefined-length header, an empty offset table
     * item, the whole input file as a single fragment, then the sequence delimiter. Any exception,
     * including an IODException from writeDataSet, is wrapped in a new IODException after the
     * output is deleted.
     */
    public void writeData(File fileInput, File dcmFile, VR vr) {
        checkWriteData(fileInput, dcmFile);
        try (SeekableByteChannel channel = Files.newByteChannel(fileInput.toPath());
             DicomOutputStream dos = new DicomOutputStream(dcmFile)) {
            this.writeDataSet(dos);
            // encapsulated pixel data: offset table item, one fragment, delimiter
            dos.writeHeader(Tag.PixelData, vr, -1);
            dos.writeHeader(Tag.Item, null, 0);
            copyPixelData(Tag.Item, null, channel, dos);
            dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } catch (Exception e) {
            ModuleUtils.deleteFile(dcmFile);
            failedCreateDicom(dcmFile, e);
        }
    }

    /**
     * Reads the whole input file into memory and writes it as the value of one element with the
     * given tag and VR, placed after the data set.
     */
    public void writeData(File fileInput, File dcmFile, int tag, VR vr) {
        checkWriteData(fileInput, dcmFile);
        try (DicomOutputStream dos = new DicomOutputStream(dcmFile)) {
            this.writeDataSet(dos);
            dos.writeAttribute(tag, vr, Files.readAllBytes(fileInput.toPath()));
        } catch (Exception e) {
            ModuleUtils.deleteFile(dcmFile);
            failedCreateDicom(dcmFile, e);
        }
    }

    /**
     * The size comes from the freshly opened channel, so it covers the entire input. For example,
     * a 5-byte stream gets length (5+1)&-2 = 6 plus one zero pad byte, while a 4-byte stream gets
     * length 4 and no pad.
     */
    private void copyPixelData(int tag, VR vr, SeekableByteChannel channel, DicomOutputStream dos) throws IOException {
        long codeStreamSize = channel.size();
        // value length padded to an even number of bytes
        dos.writeHeader(tag, vr, (int) ((codeStreamSize + 1L) & -2));
        copy(channel, dos);
        if ((codeStreamSize & 1) != 0) {
            dos.write(0);
        }
    }

    /**
     * The ByteBuffer wraps buf, so bytes read through bb are written straight from buf. Clearing
     * after each write restarts the next read at index 0. The loop ends when read returns 0 or -1.
     */
    private void copy(ByteChannel in, OutputStream out) throws IOException {
        int read;
        ByteBuffer bb = ByteBuffer.wrap(buf);
        while ((read = in.read(bb)) > 0) {
            out.write(buf, 0, read);
            SafeBuffer.clear(bb);
        }
    }

    /**
     * Checks run in order: data set non-empty, input file exists, output path given. The first
     * failure throws IODException.
     */
    public void checkWriteData(File fileInput, File dcmFile) {
        if (this.isEmpty()) {
            LOG.error("Empty tags list to write:{}, {}", fileInput, dcmFile);
            throw new IODException(EMPTY_TAGS_LIST_TO_WRITE);
        }
        if (!ModuleUtils.fileExist(fileInput)) {
            LOG.error("Data file do not exists:{}", fileInput);
            throw new IODException("Data file do not exists");
        }
        if (ModuleUtils.isEmpty(dcmFile)) {
            throw new IODException(MISSING_DICOM_FILE_PATH);
        }
    }

    /**
     * Writes Pixel Data in native form as one element of explicit even length holding the input
     * bytes, with no items or delimiter, unlike the three-argument writeData.
     */
    public void writeDataDirect(File fileInput, File dcmFile, VR vr) {
        checkWriteData(fileInput, dcmFile);
        try (SeekableByteChannel channel = Files.newByteChannel(fileInput.toPath());
             DicomOutputStream dos = new DicomOutputStream(dcmFile)) {
            this.writeDataSet(dos);
            copyPixelData(Tag.PixelData, vr, channel, dos);

        } catch (Exception e) {
            ModuleUtils.deleteFile(dcmFile);
            failedCreateDicom(dcmFile, e);
        }
    }

    /**
     * The meta information and the data set are read into one container and then added to this
     * one. A missing transfer syntax is filled in first. Pixel pointers come from Pixel Data, or
     * from Encapsulated Document only when Pixel Data yielded none. An IOException becomes an
     * IODException without its cause.
     */
    private void readData(File dcmFile, DicomReadHandler readHandler) {
        try (DicomInputStream dis = new DicomInputStream(dcmFile)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());
            Attributes info = dis.readFileMetaInformation();
            info = setMissingTs(dis, info);
            dis.readAllAttributes(info);
            this.addAll(info);
            setPixelsPointers(Tag.PixelData, readHandler);
            if (readHandler.getPixelItemsSize() == 0) {
                setPixelsPointers(Tag.EncapsulatedDocument, readHandler);
            }
        } catch (IOException e) {
            LOG.error(FAILED_TO_READ_DICOM, dcmFile, e);
            throw new IODException("Failed to read DICOM");
        }
    }

    /**
     * dcmFileIn and dcmFileOut must be different files, because the output is deleted before the
     * input is opened. A source without meta information is written without it. Otherwise the meta
     * information read from the source, with any transfer syntax filled in by setMissingTs, is
     * written.
     */
    public static void updateData(File dcmFileIn, File dcmFileOut, List<ChangeTag> tagChanges) {
        if (dcmFileOut.exists()) {
            ModuleUtils.deleteFile(dcmFileOut);
        }
        try (DicomInputStream dis = new DicomInputStream(dcmFileIn);
             DicomOutputStream dos = new DicomOutputStream(dcmFileOut)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());
            Attributes info = dis.readFileMetaInformation();
            boolean noGroup2 = info == null;
            info = setMissingTs(dis, info);
            Attributes dataset = dis.readDataset();
            changeTags(dataset, tagChanges);
            if (noGroup2) {
                dos.writeDataset(null, dataset);
            } else {
                dos.writeDataset(info, dataset);
            }
        } catch (IOException e) {
            LOG.error("Failed update DICOM:{} -> {}", dcmFileIn, dcmFileOut, e);
            throw new IODException("Failed to update DICOM");
        }
    }

    /**
     * Mutates and returns the given object, or a new BaseAttributes when it is null. An empty
     * transfer syntax becomes Explicit VR Little Endian if the stream detected explicit VR, and
     * Implicit VR Little Endian otherwise.
     */
    public static Attributes setMissingTs(DicomInputStream dis, Attributes info) {
        if (info == null) {
            info = new BaseAttributes();
        }
        String tsuid = info.getString(Tag.TransferSyntaxUID, "");
        if (tsuid.isEmpty()) {
            if (dis.explicitVR()) {
                info.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
            } else {
                info.setString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
            }
        }
        return info;
    }

    /**
     * An empty data set receives no changes at all, not even setIfNotExist ones. Changes apply in
     * list order, so a later entry for the same tag sees the earlier result. For example,
     * ChangeTag(t, "X", true) on an absent t creates it, while ChangeTag(t, true) on an absent t
     * does nothing.
     */
    public static void changeTags(Attributes allTags, List<ChangeTag> tagChanges) {
        if (allTags.isEmpty()) {
            return;
        }
        for (ChangeTag item : tagChanges) {
            int tag = item.getTag();
            if (!allTags.contains(tag)) {
                if (item.isSetIfNotExist()) {
                    allTags.setString(tag, getVrValue(tag, allTags), item.getValue());
                }
            } else if (item.isRemove()) {
                allTags.remove(tag);
            } else {
                allTags.setString(tag, getVrValue(tag, allTags), item.getValue());
            }
        }
    }

    // private tags have an odd group number
    public static boolean isPrivateTag(int tagItem) {
        // The arithmetic shift leaves the group: 0x00091010 gives 9, which is odd, so the result
        // is true; 0x00100010 gives 16, so the result is false. Groups 0x8000 and above shift to
        // negative numbers, whose remainder is 0 or -1, so they give false.
        return ((tagItem >> 16) % 2 > 0);
    }

    /**
     * For private tags, the private creator found in tags selects the dictionary, which the VR
     * lookup needs.
     */
    private static VR getVrValue(int tag, Attributes tags) {
        return ElementDictionary.vrOf(tag, tags.getPrivateCreator(tag));
    }

    /**
     * Same as the three-argument form, with no SOP class or transfer syntax exclusions.
     */
    public static boolean isDicom(File dcmFile) {
        return isDicom(dcmFile, null, null);
    }

    public static boolean isDicom(File dcmFile, Set<String> excludeSOPClass) {
        return isDicom(dcmFile, excludeSOPClass, null);
    }

    /**
     * When the meta information lacks a SOP Class UID, the data set is read only up to Study
     * Instance UID, keeping non-private UI elements. A file counts as DICOM if it has a SOP Class
     * or SOP Instance UID, and it is then rejected if that class or its transfer syntax is
     * excluded. Exceptions are logged, not thrown; one raised while opening or parsing leaves the
     * result false.
     */
    public static boolean isDicom(File dcmFile, Set<String> excludeSOPClass, Set<String> excludeTS) {
        boolean dicom = false;
        try (DicomInputStream dis = new DicomInputStream(dcmFile)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());
            Attributes info = dis.readFileMetaInformation();
            info = setMissingTs(dis, info);
            String sopClass = info.getString(Tag.MediaStorageSOPClassUID, "");
            if (sopClass.isEmpty()) {
                dis.setDicomInputHandler(new DicomInputHandlerReadUINoPrivate());
                dis.readAttributes(info, -1, Tag.StudyInstanceUID);
                sopClass = info.getString(Tag.SOPClassUID, "");
            }
            dicom = !sopClass.isEmpty() || !info.getString(Tag.SOPInstanceUID, "").isEmpty();
            if (dicom && !sopClass.isEmpty() && excludeSOPClass != null && !excludeSOPClass.isEmpty()) {
                dicom = !excludeSOPClass.contains(sopClass);
            }
            if (dicom && excludeTS != null && !excludeTS.isEmpty()) {
                String ts = info.getString(Tag.TransferSyntaxUID, "");
                if (!ts.isEmpty()) {
                    dicom = !excludeTS.contains(ts);
                }
            }
            info.clear();
        } catch (Exception e) {
            LOG.error(FAILED_TO_READ_DICOM, dcmFile, e);
        }
        return dicom;
    }

    /**
     * Does nothing when the tag is absent or null. For fragments, only BulkData entries are added,
     * in fragment order; a single BulkData value is added as one item, and inline byte values are
     * ignored.
     */
    private void setPixelsPointers(int tag, DicomReadHandler readHandler) {
        if (!this.contains(tag)) {
            return;
        }
        Object pixelsData = getValue(tag);
        if (pixelsData == null) {
            return;
        }
        if (pixelsData instanceof Fragments frs) {
            for (Object item : frs) {
                if (item instanceof BulkData bulkData) {
                    readHandler.addPixelDataItem(bulkData);
                }
            }
        } else if (pixelsData instanceof BulkData bulkData) {
            readHandler.addPixelDataItem(bulkData);
        }
    }

    public DicomReadHandler readDataTillPixelSkipPrivate(File dcmFile) {
        return readDataTillPixel(dcmFile, new DicomInputHandlerSkippPrivate());
    }

    /**
     * Reading stops at Pixel Data, and the given handler decides which values are kept. Unlike
     * readData, no pixel pointers are added to the returned handler here.
     */
    public DicomReadHandler readDataTillPixel(File dcmFile, DicomInputHandler inputHandler) {
        if (!ModuleUtils.fileExist(dcmFile)) {
            LOG.error("Dicom file do not exists:{}", dcmFile);
            throw new IODException("Dicom file do not exists");
        }
        DicomReadHandler readHandler = new DicomReadHandler(dcmFile);
        try (DicomInputStream dis = new DicomInputStream(dcmFile)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());
            Attributes info = dis.readFileMetaInformation();
            info = setMissingTs(dis, info);
            dis.setDicomInputHandler(inputHandler);
            dis.readAttributes(info, -1, Tag.PixelData);
            this.addAll(info);
        } catch (IOException e) {
            LOG.error(FAILED_TO_READ_DICOM, dcmFile, e);
            throw new IODException(FAILED_TO_READ_DICOM_MESSAGE);
        }
        return readHandler;
    }

    public DicomReadHandler readData(File dcmFile) {
        if (!ModuleUtils.fileExist(dcmFile)) {
            LOG.error("Dicom file do not exists:{}", dcmFile);
            throw new IODException("Dicom file do not exists");
        }
        DicomReadHandler readHandler = new DicomReadHandler(dcmFile);
        readData(dcmFile, readHandler);
        return readHandler;
    }

    /**
     * fileOut is only checked for presence here. The handler must hold at least one pixel item,
     * and the first non-empty one must name a source file; otherwise an IODException is thrown.
     */
    public PixelPointerData getPixelPointerData(File fileOut, DicomReadHandler readHandler) {
        if (ModuleUtils.isEmpty(fileOut)) {
            LOG.error("Missing output file");
            throw new IODException("Missing output file");
        }
        if (readHandler != null && readHandler.getPixelItemsSize() > 0) {
            PixelPointerData item = readHandler.getPixelDataFirstNonEmptyItem();
            if (item == null || ModuleUtils.isEmpty(item.getFileName())) {
                LOG.error("No dicom source to read:{}", item);
                throw new IODException("Failed to read dicom source");
            }
            return item;
        } else {
            LOG.error("No dicom source to read");
            throw new IODException("No dicom source to read");
        }
    }

    /**
     * A limit of 0 means the whole item length is copied.
     */
    public void writePixelDataTo(File fileOut, DicomReadHandler readHandler) {
        writePixelDataTo(fileOut, readHandler, 0);
    }

    public void writePixelDataTo(File fileOut, DicomReadHandler readHandler, long maxDataSize) {
        PixelPointerData item = getPixelPointerData(fileOut, readHandler);
        writePixelDataTo(fileOut, item, maxDataSize);
    }

    /**
     * Chunk size is the bytes available after the skip, capped at 1 MiB, then at maxDataSize, then
     * at the bytes left. For example, a 3,000,000-byte item is copied as 1048576, 1048576 and
     * 902848 bytes. An early end of file stops the copy, leaving a shorter output.
     */
    public void writePixelDataTo(File fileOut, PixelPointerData item, long maxDataSize) {
        try (InputStream is = new FileInputStream(item.getFileName());
             OutputStream os = new FileOutputStream(fileOut)) {
            long pos = item.getPosition();
            if (pos > 0) {
                ModuleUtils.skip(is, pos);
            }
            int length = Math.min(is.available(), 1048576);
            long left = item.getLength();
            if (maxDataSize > 0) {
                left = Math.min(left, maxDataSize);
                if (length > maxDataSize) {
                    length = (int) maxDataSize;
                }
            }
            while(left > 0) {
                if (left < length) {
                    length = (int) left;
                }
                byte[] buffer = new byte[length];
                int len = is.read(buffer);
                if (len != -1) {
                    os.write(buffer, 0, len);
                    left -= len;
                } else {
                    left = 0;
                }
            }
        } catch (IODException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Failed to copy DICOM:{} to:{}", item, fileOut, e);
            throw new IODException("Failed to copy DICOM");
        }
    }


    /**
     * Equal only for the same runtime class, equal elements by the superclass, and the same
     * construction stamp.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        BaseAttributes baseDicom = (BaseAttributes) o;
        return Objects.equals(stamp, baseDicom.stamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), stamp);
    }

    /**
     * Walking backwards keeps indices still to be visited valid after each remove. When every item
     * is removed, the sequence element itself is removed as well; a null container or an absent
     * sequence is left alone.
     */
    public static void removeEmptySequence(Attributes tags, int tag) {
        if (tags == null) {
            return;
        }
        Sequence sq = tags.getSequence(tag);
        if (sq != null) {
            for (int i = sq.size() - 1; i >= 0; i--) {
                if (sq.get(i).isEmpty()) {
                    sq.get(i).clear();
                    sq.remove(i);
                }
            }
            if (sq.isEmpty()) {
                tags.remove(tag);
            }
        }
    }

    /**
     * Same backward removal of empty items, but an emptied sequence is kept.
     */
    public static void removeEmptySequenceItems(Sequence sq) {
        if (sq != null) {
            for (int i = sq.size() - 1; i >= 0; i--) {
                if (sq.get(i).isEmpty()) {
                    sq.get(i).clear();
                    sq.remove(i);
                }
            }
        }
    }
}
