package com.ellerel.dicom.factory;

import java.io.File;

/**
 * Where a pixel data item (or an encapsulated document) lies in a DICOM file: absolute byte
 * position of its value and its length.
 */
public class PixelPointerData {
    private final File fileName;
    private final long position;
    private final long length;

    public PixelPointerData(File fileName, long position, long length) {
        this.fileName = fileName;
        this.position = position;
        this.length = length;
    }

    public File getFileName() {
        return fileName;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "{fileName=" + fileName + ", position=" + position + ", length=" + length + "}";
    }
}
