/*
 * Checks the sizes and sample-rate index that AudioConfigurations derives from sample rate,
 * channels and frame duration. It also checks the AudioFormat it builds, copying one configuration
 * into another, and which sample rates, sample sizes and frame durations it accepts.
 */
package com.solnetro.audio.configs;

import org.junit.jupiter.api.Test;

import javax.sound.sampled.AudioFormat;

import static org.junit.jupiter.api.Assertions.*;

class AudioConfigurationsTest {

    @Test
    void frameSizesFollowRateChannelsAndDurationAndCopyTakesThemAll() {
        AudioConfigurations audioConfigurations = new AudioConfigurations();
        assertEquals(160, audioConfigurations.getFrameSizeInShort());
        assertEquals(0, audioConfigurations.getSampleRateIndex());
        // From these settings the expected sizes follow: 16000 samples per second times 0.06 s is
        // 960 samples per channel, times 2 channels is 1920 shorts, and at 2 bytes each is 3840
        // bytes, which is also the expected maximum frame size.
        audioConfigurations.setSampleRate(16000, false);
        audioConfigurations.setChannels(2, false);
        audioConfigurations.setFrameDuration(60, false);
        assertEquals(1920, audioConfigurations.getFrameSizeInShort());
        assertEquals(3840, audioConfigurations.getFrameSizeInByte());
        assertEquals(3840, audioConfigurations.getFrameMaxSize());
        assertEquals(1, audioConfigurations.getSampleRateIndex());

        AudioFormat format = audioConfigurations.getAudioFormat();
        assertEquals(16000, format.getSampleRate());
        assertEquals(2, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
        assertFalse(format.isBigEndian());
        assertEquals(8000, audioConfigurations.getCustomAudioFormat(8000).getSampleRate());

        AudioConfigurations copy = new AudioConfigurations();
        // The copy is checked through derived values, its byte size and the format's text, not
        // through the fields alone.
        copy.copy(audioConfigurations);
        assertEquals(3840, copy.getFrameSizeInByte());
        assertEquals(audioConfigurations.getAudioFormat().toString(), copy.getAudioFormat().toString());
    }

    @Test
    void validValuesAreTheListedOnes() {
        assertTrue(AudioConfigurations.validSampleRate(16000));
        assertFalse(AudioConfigurations.validSampleRate(44100));
        assertTrue(AudioConfigurations.validSampleSizeInBits(8));
        assertFalse(AudioConfigurations.validSampleSizeInBits(24));
        assertTrue(AudioConfigurations.validFrameDuration(60));
        assertFalse(AudioConfigurations.validFrameDuration(10));
    }
}
