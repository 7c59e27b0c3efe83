/*
 * Runs both voice activity detectors, VadLite through an instance and DTHVAD through a static
 * method, over one signal. The signal is five frames of a 200 Hz tone at amplitude 5000, five of
 * zeros, then five of low Gaussian noise. Each detector must flag only the tone frames as speech
 * and store the frame's rms as VadLite.calculateRms computes it.
 */
package com.solnetro.audio.util;

import com.solnetro.audio.model.AudioFrameBytePacket;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class VadTest {
    /**
     * This interface lets both detectors' isSilence be passed as method references.
     */
    private interface Vad {
        boolean isSilence(short[] samples, int offset, int length, AudioFrameBytePacket frame);
    }

    /**
     * Speech-level frames, then silence, then low noise: the silence flags and rms of each.
     */
    private static void assertSpeechThenSilenceThenLowNoise(Vad vad) {
        // The fixed seed makes the noise frames the same on every run.
        Random random = new Random(7);
        AudioFrameBytePacket frame = new AudioFrameBytePacket(0);
        short[] samples = new short[160];
        for (int f = 0; f < 15; f++) {
            for (int i = 0; i < 160; i++)
                samples[i] = (short) (f < 5 ? 5000 * Math.sin(2 * Math.PI * 200 * i / 8000.0) : f < 10 ? 0 : 30 * random.nextGaussian());
            boolean silence = vad.isSilence(samples, 0, 160, frame);
            assertEquals(f >= 5, silence, "frame " + f);
            assertEquals(VadLite.calculateRms(samples, 0, 160), frame.rms);
        }
    }

    @Test
    void vadLiteAndDTHVADTellSpeechFromSilenceAndLowNoise() {
        assertSpeechThenSilenceThenLowNoise(new VadLite()::isSilence);
        assertSpeechThenSilenceThenLowNoise(DTHVAD::isSilence);
    }
}
