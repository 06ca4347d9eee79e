/*
 * Keeps key/value entries in insertion order in a doubly linked list and finds keys by a linear
 * equals scan. put either updates an entry in place or appends a new one at the tail. remove first
 * tells every iterator registered in activeIterators, then unlinks the entry, so a walk in
 * progress can move off the entry before its links are cleared. equals, hashCode and toString each
 * walk the list through a fresh iterator from iterator().
 */
package app.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A doubly linked list of entries whose iterators stay valid when entries are removed.
 */
public class LinkedNodeMap implements Iterable {

    public LinkedEntry head;
    public LinkedEntry tail;
    /**
     * Keys are the live iterators and the Boolean values carry no meaning. Weak keys let an
     * iterator that is no longer referenced drop out without being unregistered.
     */
    public final WeakHashMap activeIterators;
    public int size;

    public LinkedNodeMap() {
        this.activeIterators = new WeakHashMap();
        this.size = 0;
    }

    public LinkedEntry findEntry(Object key) {
        for (LinkedEntry cur = head; cur != null; cur = cur.next) {
            // equals is called on the stored key, so looking up a null key returns null, unless a
            // stored key's equals accepts null.
            if (cur.key.equals(key)) {
                return cur;
            }
        }

        return null;
    }

    public Object put(Object key, Object value) {
        LinkedEntry entry = findEntry(key);
        if (entry != null) {
            // An existing key keeps its place; only the value changes.
            return entry.setValue(value);
        }
        // Appending C to A<->B sets C.previous=B, B.next=C and tail=C. On an empty list, head and
        // tail both become the new entry.
        entry = new LinkedEntry(key, value);
        entry.previous = tail;
        if (tail != null) {
            tail.next = entry;
        } else {
            head = entry;
        }
        tail = entry;
        size++;
        return null;
    }

    private void removeEntry(LinkedEntry entry) {

        // Notify listeners of entry removal
        if (!activeIterators.isEmpty()) {
            // Listeners run while the entry is still linked, so they can read its previous and
            // next to reposition themselves.
            for (Iterator itt = activeIterators.keySet().iterator(); itt.hasNext(); ) {
                NodeRemovalListener listener = (NodeRemovalListener) itt.next();
                listener.onNodeRemoved(entry);
            }
        }

        // Unmap entry
        LinkedEntry prev = entry.previous;
        // Removing B from A<->B<->C sets A.next=C and C.previous=A. Removing the only entry leaves
        // both head and tail null.
        if (prev != null) {
            prev.next = entry.next;
        } else {
            head = entry.next;
        }
        LinkedEntry next = entry.next;
        if (next != null) {
            next.previous = prev;
        } else {
            tail = prev;
        }

        // Clear node
        entry.next = entry.previous = null;
    }

    public Object remove(Object key) {
        LinkedEntry entry = findEntry(key);
        // A missing key returns null, which callers cannot tell apart from a stored null value.
        if (entry == null) {
            return null;
        }
        size--;
        removeEntry(entry);
        return entry.value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedNodeMap)) {
            return false;
        }
        LinkedNodeMap other = (LinkedNodeMap) o;
        // Differing sizes decide the result before either list is walked.
        if (this.size != other.size) {
            return false;
        }
        Iterator i = this.iterator();
        Iterator j = other.iterator();
        // Entries are compared pairwise in list order, so two maps holding the same entries in a
        // different order are not equal.
        while (i.hasNext() && j.hasNext()) {
            Map.Entry e1 = (Map.Entry) i.next();
            Object e2 = j.next();
            if (e1 == null ? e2 != null : !e1.equals(e2)) {
                return false;
            }
        }
        return !(i.hasNext() || j.hasNext());
    }

    @Override
    public final int hashCode() {
        int result = 0;
        for (Iterator i = iterator(); i.hasNext(); ) {
            // Summing the entry hashes ignores order, so maps that are equal always get equal
            // hashes.
            result += ((Map.Entry) i.next()).hashCode();
        }
        return result;
    }

    @Override
    public final Iterator iterator() {
        // Direction 0 walks from head to tail. Registering the iterator lets removals made during
        // a walk reposition it.
        Iterator itt = new DirectionalIterator(head, tail, 0);
        activeIterators.put(itt, Boolean.FALSE);
        return itt;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Iterator itt = iterator(); itt.hasNext(); ) {
            Map.Entry entry = (Map.Entry) itt.next();
            sb.append(entry.toString());
            // The separator is added only when another entry follows, which gives "[a, b]" with no
            // trailing comma.
            if (itt.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
