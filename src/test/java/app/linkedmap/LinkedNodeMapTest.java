/*
 * Exercises LinkedNodeMap and IndexedLinkedMap through put, findEntry, remove, equals, hashCode
 * and toString, with most weight on iterators that stay usable while entries are unlinked under
 * them. Maps are built by fill from alternating key and value arguments, and rest drains an
 * iterator into one space-separated string so a whole remaining sequence is compared at once. The
 * map's head, tail, size and index fields are read directly to check the links after removals.
 */
package app.linkedmap;

import static org.junit.Assert.*;

import java.util.AbstractMap.SimpleEntry;
import java.util.Iterator;
import org.junit.Test;

public class LinkedNodeMapTest {

    /**
     * Reads kv as key, value, key, value; each put must return null, so a repeated key in kv fails
     * the test instead of overwriting, and an odd-length kv throws at its last key.
     */
    private static <M extends LinkedNodeMap> M fill(M m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            assertNull(m.put(kv[i], kv[i + 1]));
        }
        return m;
    }

    /**
     * Advances it to the end, joining each element's toString, which for entries is key=value;
     * trim drops the trailing space, so an exhausted iterator gives an empty string.
     */
    private static String rest(Iterator it) {
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void putFindAndRemoveWhileTwoIteratorsAreOpen() {
        LinkedNodeMap m = fill(new LinkedNodeMap(), "a", 1, "b", 2, "c", 3, "d", 4);
        assertEquals(3, m.findEntry("c").value);
        assertNull(m.findEntry("x"));
        assertEquals(1, m.put("a", 9));
        Iterator it = m.iterator();
        ForwardIterator f = new ForwardIterator(m);
        assertEquals("a=9", it.next().toString());
        f.next();
        assertEquals("b=2", f.next().toString());
        // b is the next entry of one iterator and the last returned of the other.
        assertEquals(2, m.remove("b"));
        assertNull(m.remove("x"));
        assertEquals(3, m.size);
        // Both iterators skip the removed b and continue at c, although one had only returned a
        // and the other had already returned b.
        assertEquals("c=3 d=4", rest(it));
        assertEquals("c=3 d=4", rest(f));
        // Once exhausted, next on the map's own iterator returns null rather than throwing
        // NoSuchElementException.
        assertNull(it.next());
        assertEquals("[a=9, c=3, d=4]", m.toString());
    }

    @Test
    public void removingHeadTailAndOnlyEntryKeepsOpenIteratorsValid() {
        LinkedNodeMap m = fill(new LinkedNodeMap(), "a", 1, "b", 2, "c", 3, "d", 4);
        Iterator it = m.iterator();
        ForwardIterator f = new ForwardIterator(m);
        f.next();
        m.remove("a");
        m.remove("d");
        assertEquals("b=2 c=3", rest(it));
        assertEquals("b=2 c=3", rest(f));
        // With a and d gone, b and c are the new ends, and their outer links must be cleared so no
        // path leads back to a removed node.
        assertSame(m.head.next, m.tail);
        assertNull(m.head.previous);
        assertNull(m.tail.next);

        m.remove("c");
        it = m.iterator();
        f = new ForwardIterator(m);
        f.next();
        // Removing the only entry while both iterators are open, one having just returned it,
        // leaves both finished and both ends of the map null.
        m.remove("b");
        assertFalse(it.hasNext());
        assertFalse(f.hasNext());
        assertNull(m.head);
        assertNull(m.tail);
        assertEquals(0, m.size);
        assertEquals("[]", m.toString());
    }

    @Test
    public void forwardIteratorSeesEntriesAddedAfterIt() {
        LinkedNodeMap m = new LinkedNodeMap();
        // Created on an empty map, yet later puts become visible to it, so the iterator must not
        // fix its end point when constructed.
        ForwardIterator f = new ForwardIterator(m);
        assertFalse(f.hasNext());
        fill(m, "a", 1);
        assertEquals("a=1", rest(f));
        fill(m, "b", 2, "c", 3);
        assertEquals("b=2 c=3", rest(f));
    }

    @Test
    public void equalsHashCodeAndToString() {
        LinkedNodeMap m = fill(new LinkedNodeMap(), "a", 1, "n", null);
        LinkedNodeMap swapped = fill(new LinkedNodeMap(), "n", null, "a", 1);
        assertEquals(m, fill(new LinkedNodeMap(), "a", 1, "n", null));
        // Order counts for equals: swapped holds the same pairs in reverse order and is unequal.
        assertNotEquals(m, swapped);
        assertNotEquals(m, fill(new LinkedNodeMap(), "a", 1, "n", 0));
        assertNotEquals(m, fill(new LinkedNodeMap(), "a", 1));
        SimpleEntry a = new SimpleEntry("a", 1);
        SimpleEntry n = new SimpleEntry("n", null);
        assertTrue(m.head.equals(a) && m.tail.equals(n));
        // The map hash is the sum of its entry hashes, which does not depend on order; that is why
        // swapped hashes the same while being unequal.
        assertEquals(a.hashCode() + n.hashCode(), m.hashCode());
        assertEquals(m.hashCode(), swapped.hashCode());
        assertEquals("[a=1, n=null]", m.toString());
    }

    @Test
    public void indexedMapFindsThroughItsIndexAndRemoves() {
        IndexedLinkedMap m = fill(new IndexedLinkedMap(), "a", 1, "b", 2, "c", 3);
        // findEntry returns the node linked second, and put on an existing key changes that node's
        // value in place rather than relinking it.
        assertSame(m.head.next, m.findEntry("b"));
        assertEquals(2, m.put("b", 5));
        assertSame(m.head.next, m.findEntry("b"));
        assertEquals(3, m.size);
        assertEquals(5, m.remove("b"));
        assertNull(m.findEntry("b"));
        // Removal must drop the key from index too, not only unlink the node.
        assertFalse(m.index.containsKey("b"));
        assertEquals(2, m.size);
        assertEquals("[a=1, c=3]", m.toString());
    }
}
