package com.torvirex.taximan.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A FIFO blocking queue that holds each element at most once: offering an element that is
 * already queued (by equals) changes nothing.
 */
public class LinkedBlockingSetQueue<E> extends LinkedBlockingQueue<E> {
    @Override
    public synchronized boolean offer(E e) {
        if (contains(e)) return false;
        return super.offer(e);
    }
}
