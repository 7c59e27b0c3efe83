package com.solnetro.core.util.dspLib;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Moves a frame of Complex values into the frequency domain and back, keeping one transform per
 * frame length.
 */
class FFTFrame {
    private DoubleFFT_1D fft;
    private int length;

    /**
     * Returns the spectrum as interleaved real and imaginary parts.
     */
    double[] forward(Complex[] frame) {
        if (fft == null || length != frame.length) {
            length = frame.length;
            fft = new DoubleFFT_1D(length);
        }
        double[] spectrum = new double[2 * length];
        for (int n = 0; n < length; n++) {
            spectrum[2 * n] = frame[n].re();
            spectrum[2 * n + 1] = frame[n].im();
        }
        fft.complexForward(spectrum);
        return spectrum;
    }

    Complex[] inverse(double[] spectrum) {
        fft.complexInverse(spectrum, true);
        Complex[] frame = new Complex[length];
        for (int n = 0; n < length; n++) {
            frame[n] = new Complex(spectrum[2 * n], spectrum[2 * n + 1]);
        }
        return frame;
    }
}
