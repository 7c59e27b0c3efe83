package com.solnetro.utils.sequence;

/**
 * Arithmetic on int sequence numbers that count up by one and wrap around.
 */
public class SequenceUtils {

    /**
     * How many steps lead from one sequence to the other: distance(10, 12) is 2, so exactly 11
     * lies between them. Negative when to comes before from.
     */
    public static int distance(int from, int to) {
        return to - from;
    }

    public static int previousSequence(int sequence) {
        return sequence - 1;
    }
}
