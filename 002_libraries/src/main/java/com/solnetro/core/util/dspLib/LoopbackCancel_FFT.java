package com.solnetro.core.util.dspLib;

/**
 * Turns the phase of every frequency bin of a frame by PHASE_SHIFT and keeps its magnitude.
 */
public class LoopbackCancel_FFT {
    public static final double PHASE_SHIFT = Math.PI / 2;
    private final FFTFrame fftFrame = new FFTFrame();

    public Complex[] loopbackCancel_fftFilter(Complex[] frame) {
        double[] spectrum = fftFrame.forward(frame);
        int n = frame.length;
        double cos = Math.cos(PHASE_SHIFT), sin = Math.sin(PHASE_SHIFT);
        // Positive frequencies turn one way and negative ones the other, so a real frame stays
        // real. DC and the Nyquist bin keep their phase.
        for (int k = 1; k < n; k++) {
            if (2 * k == n) continue;
            double s = k < n - k ? -sin : sin;
            double re = spectrum[2 * k], im = spectrum[2 * k + 1];
            spectrum[2 * k] = re * cos - im * s;
            spectrum[2 * k + 1] = re * s + im * cos;
        }
        return fftFrame.inverse(spectrum);
    }
}
