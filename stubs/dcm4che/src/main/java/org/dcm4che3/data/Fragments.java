// Stands in for dcm4che's org.dcm4che3.data.Fragments (dcm4che is not served by Maven Central).
// Written from the project's callers and PS3.5 A.4 (encapsulated pixel data).
package org.dcm4che3.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The items of an encapsulated (undefined length) Pixel Data element, in file order: the basic
 * offset table first, then the fragments. Each item is a byte[] or a BulkData.
 */
public class Fragments implements Iterable<Object> {

    private final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    /** Items are compared by content (byte[] included). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Fragments other && Arrays.deepEquals(items.toArray(), other.items.toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(items.toArray());
    }

    @Override
    public String toString() {
        return "Fragments[" + items.size() + " items]";
    }
}
