package com.solnetro.core.audio.processors;

/**
 * Sample rate and channel count shared by every processor of a chain.
 */
public class AudioProcessorGlobalConfig {
    private final int sampleRate;
    private final int channels;

    public AudioProcessorGlobalConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
