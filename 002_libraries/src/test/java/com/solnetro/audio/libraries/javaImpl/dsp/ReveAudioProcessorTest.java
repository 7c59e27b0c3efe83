/*
 * Runs noise cancelling and phase shifting on frames built from a 6000-amplitude 1000 Hz tone.
 * Each output frame is measured for the tone's amplitude and phase and for what is left once that
 * tone is subtracted. A third test checks that a shorter length leaves the rest of the buffer
 * untouched and that a square wave pushed past full scale does not wrap.
 */
package com.solnetro.audio.libraries.javaImpl.dsp;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 960-sample frames in 320-sample chunks, a 1000 Hz tone at 16 kHz.
 */
class ReveAudioProcessorTest {
    private static final int RATE = 16000, FRAME = 960;

    /**
     * n is the absolute sample index, so consecutive frames join without a break in phase.
     */
    private static double tone(int n, double phase) {
        return 6000 * Math.sin(2 * Math.PI * 1000 * n / RATE + phase);
    }

    /**
     * {amplitude, phase} of the tone in the frame that starts at sample start.
     */
    private static double[] toneIn(short[] frame, int start) {
        // 960 samples at 16 kHz hold exactly 60 cycles of 1000 Hz, so the sine and cosine sums
        // separate cleanly. For A sin(x + p), s comes to about A cos p times 480 and c to about A
        // sin p times 480, which gives A back as 2 hypot / 960 and p as atan2(c, s).
        double s = 0, c = 0;
        for (int i = 0; i < frame.length; i++) {
            s += frame[i] * Math.sin(2 * Math.PI * 1000 * (start + i) / RATE);
            c += frame[i] * Math.cos(2 * Math.PI * 1000 * (start + i) / RATE);
        }
        return new double[]{2 * Math.hypot(s, c) / frame.length, Math.atan2(c, s)};
    }

    @Test
    void cancelNoiseLowersSteadyNoiseUnderATone() throws Exception {
        ReveAudioProcessor processor = new ReveAudioProcessor(FRAME, 320);
        Random random = new Random(6);
        double noiseIn = 0, noiseOut = 0, amplitude = 0;
        for (int f = 0; f < 40; f++) {
            short[] frame = new short[FRAME];
            double[] noise = new double[FRAME];
            for (int i = 0; i < FRAME; i++) {
                // The noise is kept apart from the frame so that the input noise energy can be
                // measured exactly.
                noise[i] = 1500 * random.nextGaussian();
                frame[i] = (short) (tone(f * FRAME + i, 0) + noise[i]);
            }
            processor.cancelNoise(frame, 0, FRAME);
            if (f < 10) continue; // the noise estimate settles
            double[] kept = toneIn(frame, f * FRAME);
            // Averages over the 30 frames from 10 to 39.
            amplitude += kept[0] / 30;
            for (int i = 0; i < FRAME; i++) {
                // What is left after removing the tone fitted to this very frame counts as output
                // noise.
                double rest = frame[i] - kept[0] * Math.sin(2 * Math.PI * 1000 * (f * FRAME + i) / RATE + kept[1]);
                noiseIn += noise[i] * noise[i];
                noiseOut += rest * rest;
            }
        }
        // The noise energy has to drop by half while the tone keeps within 10 percent of 6000.
        assertTrue(noiseOut < noiseIn / 2, "noise energy kept " + noiseOut / noiseIn);
        assertEquals(6000, amplitude, 600);
    }

    @Test
    void applyPhaseShiftKeepsTheLevelAndTurnsThePhase() throws Exception {
        ReveAudioProcessor processor = new ReveAudioProcessor(FRAME, 320);
        for (int f = 0; f < 4; f++) {
            short[] frame = new short[FRAME];
            for (int i = 0; i < FRAME; i++) frame[i] = (short) tone(f * FRAME + i, 0);
            processor.applyPhaseShift(frame, 0, FRAME);
            if (f == 0) continue; // the first window starts on silence
            double[] shifted = toneIn(frame, f * FRAME);
            assertEquals(6000, shifted[0], 600);
            // A phase of -pi/2 means the output follows sin(x - pi/2), a quarter cycle behind the
            // input.
            assertEquals(-Math.PI / 2, shifted[1], 0.05);
        }
    }

    @Test
    void aShorterLengthFiltersOnlyThoseSamplesAndALoudResultIsClipped() throws Exception {
        ReveAudioProcessor processor = new ReveAudioProcessor(FRAME, 320);
        for (int f = 0; f < 2; f++) {
            short[] frame = new short[FRAME];
            // Samples from 400 on hold 1234 as a marker. The tone is indexed by f * 400, so the
            // two short calls continue one signal.
            for (int i = 0; i < FRAME; i++) frame[i] = (short) (i < 400 ? tone(f * 400 + i, 0) : 1234);
            if (f == 0) processor.cancelNoise(frame, 0, 400);
            else processor.applyPhaseShift(frame, 0, 400);
            for (int i = 400; i < FRAME; i++) assertEquals(1234, frame[i], "sample " + i);
        }
        processor.applyPhaseShift(new short[400], 0, 400);

        // a full-scale square wave turned by 90 degrees peaks past full scale at its edges
        int previous = 0;
        for (int f = 0; f < 6; f++) {
            short[] frame = new short[FRAME];
            // A square wave at plus and minus full scale, taking its sign from the tone.
            for (int i = 0; i < FRAME; i++) frame[i] = (short) (tone(f * FRAME + i, 0) > 0 ? 32767 : -32767);
            processor.applyPhaseShift(frame, 0, FRAME);
            for (int i = 0; i < FRAME; i++) {
                // a wrapped sample jumps by nearly twice full scale
                if (f > 0) assertTrue(Math.abs(frame[i] - previous) < 50000, "jump at " + i);
                previous = frame[i];
            }
        }
    }
}
