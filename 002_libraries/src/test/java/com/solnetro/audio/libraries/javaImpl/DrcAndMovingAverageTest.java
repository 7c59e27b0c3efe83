/*
 * Checks two sample processors on fixed inputs: dynamic range compression with a -20 dB threshold
 * and a ratio of 4, and the moving-average test filter on a constant signal.
 */
package com.solnetro.audio.libraries.javaImpl;

import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompression;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.libraries.javaImpl.ma.MovingAverage;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class DrcAndMovingAverageTest {

    @Test
    void drcCompressesBothSignsAboveItsThresholdAndReportsAFrameOutOfRange() {
        DynamicRangeCompression drc = new DynamicRangeCompression(new AudioProcessorGlobalConfig(8000, 1));
        drc.setParameter(new DynamicRangeCompressionConfig(-20, 4));
        // 0 dB -> -20 + 20 / 4 = -15 dB, 0.178 of full scale; -14 dB (6550) -> -18.5 dB (3896)
        short[] samples = {0, 32767, -32767, 6550, -6550, 3000};
        // Only indices 1 to 5 are processed, so samples[0] stays 0. The last sample, 3000, is
        // about -20.8 dB, below the threshold, so it comes back unchanged.
        assertEquals(1, drc.processStream(samples, 1, 5));
        assertArrayEquals(new short[]{0, 5826, -5826, 3896, -3896, 3000}, samples);
        // Offset 4 plus length 5 runs past the six samples; the call has to return -1 instead of
        // throwing.
        assertEquals(-1, drc.processStream(samples, 4, 5));
    }

    @Test
    void movingAverageFilterTestWeighsUpTo19NeighboursRisingByATenth() {
        short[] samples = new short[40];
        Arrays.fill(samples, (short) 1000);
        MovingAverage.applyMovingAverageFilter_test(samples, 0, 40);
        // at the edge 10 taps weigh 0.1 + ... + 1.0 = 5.5, inside 19 taps weigh 19, over 10
        assertEquals(550, samples[0], 2);
        assertEquals(1900, samples[20], 2);
    }
}
