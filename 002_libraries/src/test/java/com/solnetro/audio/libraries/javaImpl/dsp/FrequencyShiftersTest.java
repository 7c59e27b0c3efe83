package com.solnetro.audio.libraries.javaImpl.dsp;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A 1000 Hz tone at 16 kHz in 160-sample chunks, shifted by 200 Hz.
 */
class FrequencyShiftersTest {
    private static final int RATE = 16000, CHUNK = 160, CHUNKS = 20;

    /**
     * The shifted chunks after the first five of a tone of the given amplitude.
     */
    private static short[] shifted(Consumer<short[]> shifter, int rate, int chunkSize, double amplitude) {
        short[] out = new short[(CHUNKS - 5) * chunkSize];
        for (int c = 0; c < CHUNKS; c++) {
            short[] chunk = new short[chunkSize];
            for (int i = 0; i < chunkSize; i++)
                chunk[i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * (c * chunkSize + i) / rate));
            shifter.accept(chunk);
            if (c >= 5) System.arraycopy(chunk, 0, out, (c - 5) * chunkSize, chunkSize);
        }
        return out;
    }

    /**
     * The frequency, to 5 Hz, at which the shifted chunks after the first five peak.
     */
    private static int peakFrequencyAfterShifting(Consumer<short[]> shifter, int rate, int chunkSize) {
        short[] out = shifted(shifter, rate, chunkSize, 5000);
        int peak = 0;
        double best = 0;
        for (int f = 500; f <= 2000; f += 5) {
            double re = 0, im = 0;
            for (int i = 0; i < out.length; i++) {
                re += out[i] * Math.cos(2 * Math.PI * f * i / rate);
                im += out[i] * Math.sin(2 * Math.PI * f * i / rate);
            }
            if (Math.hypot(re, im) > best) {
                best = Math.hypot(re, im);
                peak = f;
            }
        }
        return peak;
    }

    @Test
    void eachShifterMovesTheToneBy200Hz() {
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShifterWithSincInterpolation(200, RATE, CHUNK)::applyFrequencyShifting, RATE, CHUNK), 5);
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShiftingWithSincInterpolation(200, RATE, CHUNK)::applyFrequencyShifting, RATE, CHUNK), 5);
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShiftingWithSampling(200, RATE, CHUNK)::applyFrequencyShifting, RATE, CHUNK), 5);
        // 10 ms at 44.1 kHz: 441 samples do not divide the 4800 upsampled ones
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShiftingWithSampling(200, 44100, 441)::applyFrequencyShifting, 44100, 441), 5);
    }

    @Test
    void aFullScaleToneIsClippedNotWrapped() {
        for (Consumer<short[]> shifter : List.<Consumer<short[]>>of(new FrequencyShifterWithSincInterpolation(200, RATE, CHUNK)::applyFrequencyShifting,
                new FrequencyShiftingWithSincInterpolation(200, RATE, CHUNK)::applyFrequencyShifting)) {
            short[] out = shifted(shifter, RATE, CHUNK, 32767);
            // a 1200 Hz tone moves at most 2 pi 1200 / 16000 of full scale, about 15400, a sample;
            // a wrapped sample jumps by twice its level
            for (int i = 1; i < out.length; i++)
                assertTrue(Math.abs(out[i] - out[i - 1]) < 20000, "jump at " + i);
        }
    }
}
