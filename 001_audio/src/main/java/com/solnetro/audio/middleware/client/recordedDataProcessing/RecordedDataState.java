/*
 * Carries per-chunk metadata (offset, echo-cancel delay, and mute and frame-complete flags) and
 * recycles instances through one static pool shared by all threads. Callers get an entry from
 * getRecordedData, which reuses a pooled instance or makes a new one, and hand it back with
 * freeRecordedData once they are done reading it.
 */
package com.solnetro.audio.middleware.client.recordedDataProcessing;

import java.util.concurrent.LinkedBlockingQueue;

public class RecordedDataState {
    private int offset;
    private int echoCancelDelay;
    private boolean muted;
    private boolean frameCompleted;


    /**
     * Unbounded and thread-safe, so freeing never blocks; its size is limited only by how many
     * instances have been freed.
     */
    private static final LinkedBlockingQueue<RecordedDataState> freeData = new LinkedBlockingQueue<>();

    public static RecordedDataState getRecordedData(int offset, int echoCancelDelay, boolean muted, boolean frameCompleted){
        // Falls back to a new instance when the pool is empty, which poll tells even when
        // another thread took the last entry.
        RecordedDataState recordedDataState = freeData.poll();
        if (recordedDataState == null){
            return new RecordedDataState(offset,echoCancelDelay,muted,frameCompleted);
        }

        recordedDataState.setData(offset,echoCancelDelay,muted,frameCompleted);

        return recordedDataState;
    }

    public static void freeRecordedData(RecordedDataState recordedDataState){
        // The caller must not keep using the instance, since the next getRecordedData may
        // overwrite its fields.
        freeData.offer(recordedDataState);
    }

    /**
     * Private, so new instances come only from getRecordedData.
     */
    private RecordedDataState(int offset, int echoCancelDelay, boolean muted, boolean frameCompleted){
        this.offset = offset;
        this.echoCancelDelay = echoCancelDelay;
        this.muted = muted;
        this.frameCompleted = frameCompleted;
    }

    public int getOffset() {
        return offset;
    }

    public int getEchoCancelDelay() {
        return echoCancelDelay;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isFrameCompleted() {
        return frameCompleted;
    }

    private void setData(int offset, int echoCancelDelay, boolean muted, boolean frameCompleted) {
        this.offset = offset;
        this.echoCancelDelay = echoCancelDelay;
        this.muted = muted;
        this.frameCompleted = frameCompleted;
    }

    @Override
    public String toString() {
        return "RecordedDataState{" +
                "offset=" + offset +
                ", echoCancelDelay=" + echoCancelDelay +
                ", muted=" + muted +
                ", frameCompleted=" + frameCompleted +
                '}';
    }
}
