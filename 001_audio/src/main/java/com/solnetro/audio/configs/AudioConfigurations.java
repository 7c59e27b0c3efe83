/*
 * Holds one audio setup (sample rate, bits per sample, channels, frame duration and bit rate) and
 * derives frame sizes and a javax.sound AudioFormat from it. The static checks test a value
 * against small fixed lists of supported rates, sizes and durations. The constructor fills
 * defaults through loadFromPreference. Each setter except setBitRate recomputes the cached
 * frameSizeInShort from the current rate, channels and duration, so the derived sizes follow the
 * last setter called. copy moves another instance's values through those same setters.
 */
package com.solnetro.audio.configs;

import javax.sound.sampled.AudioFormat;

public class AudioConfigurations {
    /**
     * Supported sampling rates in samples per second.
     */
    private static final int[] sampleRates = {8000, 16000};

    /**
     * True only for 8000 or 16000; every other value, zero and negatives included, gives false.
     */
    public static boolean validSampleRate(int sampleRate) {
        for (int validRate : sampleRates) {
            if (sampleRate == validRate)
                return true;
        }
        return false;
    }

    /**
     * Supported sample sizes in bits per sample
     */
    private static final int[] sampleSizesInBits = {8, 16};

    public static boolean validSampleSizeInBits(int sampleSizeInBits) {

        for (int size : sampleSizesInBits) {
            if (sampleSizeInBits == size)
                return true;
        }
        return false;
    }

    /**
     * Supported frame durations in milliseconds
     */
    private static final int[] frameDurations = {20, 60};

    /**
     * True only for 20 or 60 ms frames.
     */
    public static boolean validFrameDuration(int duration) {

        for (int validDuration : frameDurations) {
            if (duration == validDuration)
                return true;
        }
        return false;
    }


    /**
     * Samples in one frame across all channels, cached so the getters need no arithmetic; with the
     * defaults of 8000 Hz, mono and 20 ms it is 160.
     */
    private int frameSizeInShort;

    /**
     * sample rate for encoding default: 8000 , means 8 samples per millisecond.
     */
    private int sampleRate;

    /**
     * sample size in bit default: 16
     */
    private int sampleSizeInBits;

    /**
     * channels default: 1 (mono)
     */
    private int channels;

    /**
     * Frame duration
     * default: 20
     */
    private int frameDuration;
    /**
     * bit rate for audio encoding
     * default: 24000
     */
    private int bitRate;


    public AudioConfigurations() {

        loadFromPreference();

    }

    public void loadFromPreference() {
        sampleRate = 8000;
        sampleSizeInBits = 16;
        channels = 1;
        frameDuration = 20;
        bitRate = 24000;

        // With the 16-bit default the factor is 1, so the default frame is 8000*1*20/1000 = 160
        // shorts.
        frameSizeInShort = getSampleCountInBetween(frameDuration) * (sampleSizeInBits / 16);
    }

    public int getFrameSizeInShort() {

        return frameSizeInShort;
    }

    /**
     * Both byte sizes follow frameSizeInShort, whichever setter set it last.
     */
    public int getFrameSizeInByte() {
        // Two bytes per short, e.g. 160 shorts give 320 bytes.
        return frameSizeInShort * 2;
    }

    public int getFrameMaxSize() {
        // Never below 1450 bytes: a 320-byte frame still reports 1450, and only frames over 1450
        // bytes report their own size.
        return Math.max(getFrameSizeInByte(), 1450);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * frameSizeInShort is recomputed here, and the byte sizes with it.
     */
    public void setSampleRate(int sampleRate, boolean override) {
        this.sampleRate = sampleRate;
        // Uses the stored frameDuration, so calling this before setFrameDuration sizes the frame
        // with the old duration; e.g. 16000 Hz, mono, 20 ms gives 320.
        frameSizeInShort = getSampleCountInBetween(frameDuration);
    }

    public int getBitsPerSample() {

        return sampleSizeInBits;
    }


    public int getBytesPerSample() {

        return sampleSizeInBits / 8;
    }


    public void setBitsPerSample(int sampleSizeInBits, boolean override) {

        this.sampleSizeInBits = sampleSizeInBits;
        frameSizeInShort = getSampleCountInBetween(frameDuration);
    }


    public int getChannels() {

        return channels;
    }


    public void setChannels(int channels, boolean override) {
        this.channels = channels;

        frameSizeInShort = getSampleCountInBetween(frameDuration);
    }

    public int getFrameDuration() {

        return frameDuration;
    }


    public void setFrameDuration(int frameDuration, boolean override) {

        this.frameDuration = frameDuration;
        frameSizeInShort = getSampleCountInBetween(frameDuration);
    }


    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {

        this.bitRate = bitRate;
    }

    public int getSampleCountInBetween(long time) {

        // Samples in time milliseconds for all channels; because time is a long, the
        // multiplication by time is done in long arithmetic before the cast back to int. Example:
        // 16000*2*60/1000 = 1920.
        return (int) (sampleRate * channels * time / 1000);
    }

    public int getSampleRateIndex() {
        // Maps the current rate to its position in sampleRates: 8000 gives 0, 16000 gives 1, and
        // any unsupported rate also falls back to 0.
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRates[i] == sampleRate)
                return i;
        }
        return 0;

    }

    /**
     * Describes signed little-endian PCM with the stored rate, bit depth and channel count; the
     * AudioFormat constructor derives the frame size from bits and channels.
     */
    public AudioFormat getAudioFormat() {
        boolean signed = true;
        boolean bigEndian = false; //false for little-endian,
        //true for big-endian

        return new AudioFormat(sampleRate, sampleSizeInBits,
                channels, signed, bigEndian);
    }

    /**
     * Same format but with the caller's rate in place of the stored one; the stored rate is left
     * unchanged.
     */
    public AudioFormat getCustomAudioFormat(int sampleRate) {
        boolean signed = true;
        boolean bigEndian = false; //false for little-endian,
        //true for big-endian

        return new AudioFormat(sampleRate, sampleSizeInBits,
                channels, signed, bigEndian);
    }


    public void copy(AudioConfigurations audioConfigurations) {

        // Each setter recomputes frameSizeInShort from the fields already set. setBitsPerSample
        // runs last, after rate, channels and duration are copied, so the final frame size
        // reflects all of them.
        setSampleRate(audioConfigurations.getSampleRate(), false);

        setChannels(audioConfigurations.getChannels(), false);
        setFrameDuration(audioConfigurations.getFrameDuration(), false);

        setBitsPerSample(audioConfigurations.getBitsPerSample(), false);

        setBitRate(audioConfigurations.getBitRate());
    }

    public static void main(String args[]) {
        // Construction already applies these same values, so these calls leave the settings at
        // 8000 Hz, 16 bits and 20 ms.
        AudioConfigurations audio = new AudioConfigurations();
        audio.setSampleRate(8000, false);
        audio.setBitsPerSample(16, false);
        audio.setFrameDuration(20, false);
    }

}
