/*
 * Keeps the last ten speaker IDs passed to updateDominantSpeaker, oldest first, and reports the
 * newest as the dominant speaker; every method locks the handler, so another thread can read while
 * the mixer writes.
 */
package com.solnetro.audio.middleware.client.mixAndServePlayableData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DominantSpeakerHandler {
    private final ConcurrentLinkedDeque<String> speakerHistory = new ConcurrentLinkedDeque<>();
    private final int maxSize = 10;

    public synchronized void updateDominantSpeaker(String speakerId) {
        speakerHistory.addLast(speakerId);
        if (speakerHistory.size() > maxSize) {
            speakerHistory.pollFirst(); // Remove the oldest entry
        }
    }

    public synchronized String getDominantSpeaker() {
        return speakerHistory.peekLast(); // O(1) access to the latest element
    }

    /**
     * A copy is returned, so callers can iterate while updates continue.
     */
    public synchronized List<String> getHistory() {
        return new ArrayList<>(speakerHistory);
    }
}
