package app.linkedmap;

import java.util.HashMap;

/**
 * A linked node map that looks entries up through a hash index.
 */
public final class IndexedLinkedMap extends LinkedNodeMap {

    public final HashMap index = new HashMap();

    @Override
    public final LinkedEntry findEntry(Object key) {
        // Only keys present in the index are found; the linked list is never scanned.
        return (LinkedEntry) index.get(key);
    }

    @Override
    public final Object put(Object key, Object value) {
        Object val = super.put(key, value);
        // super.put appends an unindexed key at the tail; an indexed key keeps its entry.
        if (!index.containsKey(key)) {
            index.put(key, tail);
        }
        return val;
    }

    @Override
    public final Object remove(Object key) {
        // super.remove finds the entry through findEntry above, so the key must stay indexed until
        // that call returns.
        Object val = super.remove(key);
        index.remove(key);
        return val;
    }
}
