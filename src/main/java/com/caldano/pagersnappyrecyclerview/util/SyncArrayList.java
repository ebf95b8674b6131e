/*
 * Overrides seven ArrayList methods to lock on the list instance. Other inherited operations, such
 * as iteration, contains, indexOf or addAll, take no lock, so a caller combining several calls or
 * iterating must hold synchronized(list) itself.
 */
package com.caldano.pagersnappyrecyclerview.util;

import java.util.ArrayList;

/**
 * An ArrayList whose element operations are synchronized on the list itself.
 */
public class SyncArrayList<E> extends ArrayList<E> {

    @Override
    public synchronized E get(int index) {
        return super.get(index);
    }

    @Override
    public synchronized E set(int index, E element) {
        return super.set(index, element);
    }

    @Override
    public synchronized boolean add(E e) {
        return super.add(e);
    }

    @Override
    public synchronized void add(int index, E element) {
        super.add(index, element);
    }

    @Override
    public synchronized E remove(int index) {
        return super.remove(index);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }
}
