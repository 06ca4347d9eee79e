/*
 * Adapts a java.util.List to both libbox iterator interfaces, with one position shared by both.
 * Callers pick next() or nextString() to match the element type the list holds.
 */
package com.jalveto;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.List;

/**
 * 网络接口列表迭代器（通用，支持 NetworkInterface 和 String）
 */
public final class InterfaceListIterator implements NetworkInterfaceIterator, StringIterator {
    public int position = 0;
    public final List items;

    public InterfaceListIterator(List items) {
        this.items = items;
    }

    @Override
    public final boolean hasNext() { return position < items.size(); }

    @Override
    public final NetworkInterface next() { return (NetworkInterface) items.get(position++); }

    @Override
    public final String nextString() { return (String) items.get(position++); }

    /**
     * Reports the full list size regardless of how far iteration has advanced.
     */
    @Override
    public final int len() { return items.size(); }
}
