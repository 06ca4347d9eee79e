// Stand-in for the core's string iterator.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String nextString();
    int len();
}
