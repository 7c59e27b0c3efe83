/*
 * Checks that the queue hands out elements in sequence order whatever order they arrive in. Once
 * it is marked waiting, it must hold them back until three are queued, the jitter depth given to
 * the constructor.
 */
package com.solnetro.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LinkedPriorityQueueTest {

    @Test
    void keepsSequenceOrderAndHoldsBackWhileWaitingUntilJitterDepth() {
        // Integer::intValue is the sequence key, so each element is its own sequence number.
        LinkedPriorityQueue<Integer> queue = new LinkedPriorityQueue<>(3, Integer::intValue);
        for (int sequence : new int[]{12, 10, 13, 11})
            queue.enqueue(sequence);
        assertEquals(10, queue.getFirstElement());
        for (int sequence = 10; sequence <= 13; sequence++)
            assertEquals(sequence, queue.dequeue());

        // run dry: the middleware marks it waiting
        queue.setWaiting(true);
        queue.enqueue(15);
        queue.enqueue(14);
        assertNull(queue.dequeue(), "2 of a jitter depth of 3");
        queue.enqueue(16);
        assertFalse(queue.isWaiting());
        assertEquals(14, queue.dequeue());
        // 15 and 16 are still queued.
        assertEquals(2, queue.getSize());
    }
}
