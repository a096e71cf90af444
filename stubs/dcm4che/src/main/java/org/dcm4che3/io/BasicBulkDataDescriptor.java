// Stands in for dcm4che's org.dcm4che3.io.BasicBulkDataDescriptor (dcm4che is not served by Maven
// Central). Written from the project's callers.
package org.dcm4che3.io;

import org.dcm4che3.data.Tag;

/**
 * Decides which elements are bulk data, left in the file (IncludeBulkData.URI) or skipped (NO):
 * Pixel Data and Encapsulated Document.
 */
public class BasicBulkDataDescriptor {

    public boolean isBulkData(int tag) {
        return tag == Tag.PixelData || tag == Tag.EncapsulatedDocument;
    }
}
