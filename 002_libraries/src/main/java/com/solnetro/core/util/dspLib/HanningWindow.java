package com.solnetro.core.util.dspLib;

/**
 * Periodic Hann window over the whole frame, applied in place.
 */
public class HanningWindow {
    /**
     * The inverse divides by no less than this, so that what a filter spread into the frame's
     * ends, where the window nears 0, is not blown up.
     */
    private static final double MIN_WEIGHT = 0.05;

    private static double weight(int n, int length) {
        return 0.5 - 0.5 * Math.cos(2 * Math.PI * n / length);
    }

    public static void applyHanningWindow(Complex[] frame) {
        for (int n = 0; n < frame.length; n++) {
            double w = weight(n, frame.length);
            frame[n] = new Complex(frame[n].re() * w, frame[n].im() * w);
        }
    }

    public static void applyInverseHanningWindow(Complex[] frame) {
        for (int n = 0; n < frame.length; n++) {
            double w = Math.max(weight(n, frame.length), MIN_WEIGHT);
            frame[n] = new Complex(frame[n].re() / w, frame[n].im() / w);
        }
    }
}
