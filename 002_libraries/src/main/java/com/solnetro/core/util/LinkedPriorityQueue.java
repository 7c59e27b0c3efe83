package com.solnetro.core.util;

import com.solnetro.utils.sequence.SequenceUtils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.function.ToIntFunction;

/**
 * Receive (jitter) queue of one stream, kept in sequence order. Once marked waiting, dequeue gives
 * null until the queue holds its jitter depth again.
 */
public class LinkedPriorityQueue<E> {
    private final LinkedList<E> elements = new LinkedList<>();
    private final int jitter;
    private final ToIntFunction<? super E> sequenceNumberOf;
    private boolean waiting;

    /**
     * @param jitter           the depth the queue refills to after it was marked waiting
     * @param sequenceNumberOf reads an element's sequence number
     */
    public LinkedPriorityQueue(int jitter, ToIntFunction<? super E> sequenceNumberOf) {
        this.jitter = jitter;
        this.sequenceNumberOf = sequenceNumberOf;
    }

    public synchronized void enqueue(E element) {
        int sequenceNumber = sequenceNumberOf.applyAsInt(element);
        // Packets mostly arrive in order, so the place is searched from the tail.
        ListIterator<E> iterator = elements.listIterator(elements.size());
        while (iterator.hasPrevious()) {
            if (SequenceUtils.distance(sequenceNumberOf.applyAsInt(iterator.previous()), sequenceNumber) >= 0) {
                iterator.next();
                break;
            }
        }
        iterator.add(element);
        if (waiting && elements.size() >= jitter)
            waiting = false;
    }

    public synchronized E dequeue() {
        if (waiting)
            return null;
        return elements.pollFirst();
    }

    public synchronized E getFirstElement() {
        return elements.peekFirst();
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    public synchronized int getSize() {
        return elements.size();
    }

    public int getJitter() {
        return jitter;
    }

    public synchronized void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public synchronized boolean isWaiting() {
        return waiting;
    }

    public synchronized void reset() {
        elements.clear();
    }

    @Override
    public synchronized String toString() {
        return "LinkedPriorityQueue{size=" + elements.size() + ", jitter=" + jitter + ", waiting=" + waiting + '}';
    }
}
