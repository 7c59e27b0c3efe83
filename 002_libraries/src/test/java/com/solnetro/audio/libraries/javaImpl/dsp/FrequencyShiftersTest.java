package com.solnetro.audio.libraries.javaImpl.dsp;

import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A 1000 Hz tone at 16 kHz in 160-sample chunks, shifted by 200 Hz. The shifters count time in
 * upsampled samples, so each gets the rate of its upsampled signal.
 */
class FrequencyShiftersTest {
    private static final int RATE = 16000, CHUNK = 160, CHUNKS = 20;

    /**
     * The frequency, to 5 Hz, at which the shifted chunks after the first five peak.
     */
    private static int peakFrequencyAfterShifting(Consumer<short[]> shifter) {
        short[] out = new short[(CHUNKS - 5) * CHUNK];
        for (int c = 0; c < CHUNKS; c++) {
            short[] chunk = new short[CHUNK];
            for (int i = 0; i < CHUNK; i++)
                chunk[i] = (short) (5000 * Math.sin(2 * Math.PI * 1000 * (c * CHUNK + i) / RATE));
            shifter.accept(chunk);
            if (c >= 5) System.arraycopy(chunk, 0, out, (c - 5) * CHUNK, CHUNK);
        }
        int peak = 0;
        double best = 0;
        for (int f = 500; f <= 2000; f += 5) {
            double re = 0, im = 0;
            for (int i = 0; i < out.length; i++) {
                re += out[i] * Math.cos(2 * Math.PI * f * i / RATE);
                im += out[i] * Math.sin(2 * Math.PI * f * i / RATE);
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
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShifterWithSincInterpolation(200, RATE * 10, CHUNK)::applyFrequencyShifting), 5);
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShiftingWithSincInterpolation(200, RATE * 10, CHUNK)::applyFrequencyShifting), 5);
        assertEquals(1200, peakFrequencyAfterShifting(new FrequencyShiftingWithSampling(200, RATE * 30, CHUNK)::applyFrequencyShifting), 5);
    }
}
