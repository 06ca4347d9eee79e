/*
 * Base for iterators that walk a run of linked entries from first to last inclusive, toward the
 * tail or toward the head depending on the subclass's direction. As a removal listener it keeps
 * both its position and its end marker off a removed entry, so the walk continues with the entries
 * that remain.
 */
package app.linkedmap;

import java.util.Iterator;

public abstract class NodeIterator implements Iterator, NodeRemovalListener {

    public LinkedEntry current;
    public LinkedEntry last;
    
    public NodeIterator(LinkedEntry first, LinkedEntry last) {
        this.last = last;
        current = first;
    }

    @Override
    public final void onNodeRemoved(LinkedEntry node) {
        // When the removed entry is both the current one and the end, the walk simply ends. With
        // both set to null, neither of the checks below matches.
        if (last == node && node == current) {
            last = current = null;
        }
        if (last == node) {
            // Move the end marker one step against the iteration direction
            switch (((DirectionalIterator) this).direction) {
                case 0:
                    // Walking A..C toward the tail, removing C makes B the new last entry, so the
                    // range stays inclusive.
                    last = last.previous;
                    break;
                default:
                    last = last.next;
                    break;
            }
        }
        if (current == node) {
            // advance reads the removed entry's links, which are still intact because the map
            // notifies listeners before unlinking.
            current = advance();
        }
    }

    // Direction 0 walks toward the tail, any other value toward the head
    public final LinkedEntry advance() {
        // Returning null once current equals last makes the end inclusive: from A to C, next()
        // yields A, B, C and then the walk stops.
        if (current != null && current != last && last != null) {
            switch (((DirectionalIterator) this).direction) {
                case 0:
                    return current.next;
                default:
                    return current.previous;
            }
        }
        return null;
    }

    @Override
    public final boolean hasNext() {
        return (current != null);
    }

    @Override
    public final Object next() {
        LinkedEntry result = current;
        current = advance();
        return result;
    }
}
