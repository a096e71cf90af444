// Stands in for dcm4che's org.dcm4che3.data.Sequence (dcm4che is not served by Maven Central).
// Written from the project's callers.
package org.dcm4che3.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The items of a sequence (SQ) element. Items added here get the sequence's owner as parent, so
 * they inherit its Specific Character Set and private creators.
 */
public class Sequence implements Iterable<Attributes> {

    private final Attributes parent;
    private final List<Attributes> items;

    Sequence(Attributes parent, int initialCapacity) {
        this.parent = parent;
        this.items = new ArrayList<>(initialCapacity);
    }

    public Attributes getParent() {
        return parent;
    }

    public Attributes get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean add(Attributes item) {
        item.setParent(parent);
        return items.add(item);
    }

    public Attributes remove(int index) {
        return items.remove(index);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<Attributes> iterator() {
        return items.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sequence other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "Sequence[" + items.size() + " items]";
    }
}
