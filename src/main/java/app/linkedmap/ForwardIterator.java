/*
 * Walks a LinkedNodeMap's entries from head to tail and registers itself in the map's
 * activeIterators so it hears of removals. When the entry it stands on is removed, it steps back
 * to that entry's predecessor, so the next call to next() continues with the entry that followed
 * the removed one.
 */
package app.linkedmap;

import java.util.Iterator;

public final class ForwardIterator implements Iterator, NodeRemovalListener {

    public LinkedEntry current;
    public final LinkedNodeMap map;
    public boolean first;

    public ForwardIterator(LinkedNodeMap map) {
        this.map = map;
        this.first = true;
        map.activeIterators.put(this, Boolean.FALSE);
    }

    @Override
    public final void onNodeRemoved(LinkedEntry node) {
        if (node == current) {
            current = current.previous;
            // The map notifies listeners before it unlinks the entry, so current.previous is still
            // valid here. If the removed entry was the head, first becomes true again, and next()
            // restarts at the new head.
            first = current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (first) {
            return (map.head != null);
        }
        return (current != null) && (current.next != null);
    }

    @Override
    public final Object next() {
        if (first) {
            first = false;
            current = map.head;
        } else {
            // Once current is null, next() keeps returning null and hasNext() returns false, so
            // iteration past the end yields null rather than an exception.
            current = (current != null) ? current.next : null;
        }
        return current;
    }
}
