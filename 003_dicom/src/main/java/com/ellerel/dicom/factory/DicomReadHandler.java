/*
 * Keeps an ordered list of pointers into one file's pixel data: BulkData fragments become
 * PixelPointerData built from the handler's file plus the fragment's offset and length, and
 * callers read them back by position or take the first one with a positive length.
 */
package com.ellerel.dicom.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.BulkData;

public class DicomReadHandler
{
    private final List<PixelPointerData> pixelDataItems = new ArrayList<>();
    private File fileName;
    
    public DicomReadHandler()
    {
    }
    
    
    public DicomReadHandler(final File fileName)
    {
        this.fileName = fileName;
    }
    
    public PixelPointerData getPixelDataItem(final int pos)
    {
        // A position at or past the list size gives null, e.g. pos 2 with two items stored.
        if (pixelDataItems.size() < pos + 1)
        {
            return null;
        }
        return pixelDataItems.get(pos);
    }
    
    public void addPixelDataItem(final BulkData bulkData)
    {
        // Fragments of four bytes or less, or with a negative offset, are dropped, so list
        // positions need not match the fragment order of the source.
        if (bulkData != null && bulkData.longLength() > 4 && bulkData.offset() >= 0)
        {
            pixelDataItems.add(new PixelPointerData(fileName, bulkData.offset(), bulkData.longLength()));
        }
    }
    
    public void addPixelDataItem(final PixelPointerData pixelData)
    {
        if (pixelData != null)
        {
            pixelDataItems.add(pixelData);
        }
    }


    public long getPixelItemsSize()
    {
        return pixelDataItems.size();
    }
    
    public PixelPointerData getPixelDataFirstNonEmptyItem()
    {
        for (final PixelPointerData item : this.pixelDataItems)
        {
            if (item.getLength() > 0)
            {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "{pixelDataItems=" + pixelDataItems + ", fileName=" + fileName + "}";
    }
    
}
