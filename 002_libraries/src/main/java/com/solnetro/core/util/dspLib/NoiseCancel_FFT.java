package com.solnetro.core.util.dspLib;

import java.util.Arrays;

/**
 * Spectral noise suppression. The instance keeps a noise magnitude for every frequency bin, learnt
 * from the bins that stay near it, and attenuates the bins of a frame that are at that level.
 */
public class NoiseCancel_FFT {
    private static final double NOISE_SMOOTHING = 0.9;
    /**
     * A bin further above its noise magnitude than this counts as signal and does not update it.
     */
    private static final double SIGNAL_FACTOR = 3;
    private static final double OVER_SUBTRACTION = 2;
    private static final double GAIN_FLOOR = 0.1;
    private final FFTFrame fftFrame = new FFTFrame();
    private double[] noise;

    public Complex[] noiseCancel_fftFilter(Complex[] frame) {
        double[] spectrum = fftFrame.forward(frame);
        int n = frame.length;
        double[] magnitude = new double[n];
        for (int k = 0; k < n; k++) {
            magnitude[k] = Math.hypot(spectrum[2 * k], spectrum[2 * k + 1]);
        }
        if (noise == null || noise.length != n) {
            // Starts from the median bin, which a few strong bins do not move.
            double[] sorted = magnitude.clone();
            Arrays.sort(sorted);
            noise = new double[n];
            Arrays.fill(noise, sorted[n / 2]);
        }
        for (int k = 0; k < n; k++) {
            if (magnitude[k] < SIGNAL_FACTOR * noise[k])
                noise[k] = NOISE_SMOOTHING * noise[k] + (1 - NOISE_SMOOTHING) * magnitude[k];
            double gain = magnitude[k] > 0 ? Math.max(GAIN_FLOOR, 1 - OVER_SUBTRACTION * noise[k] / magnitude[k]) : 0;
            spectrum[2 * k] *= gain;
            spectrum[2 * k + 1] *= gain;
        }
        return fftFrame.inverse(spectrum);
    }
}
