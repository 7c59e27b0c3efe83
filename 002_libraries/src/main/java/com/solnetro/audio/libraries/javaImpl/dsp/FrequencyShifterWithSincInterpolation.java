package com.solnetro.audio.libraries.javaImpl.dsp;

import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Upsamples a chunk to 1600 samples, shifts its spectrum by modulating the analytic signal,
 * resamples back, then compresses peaks, all in place.
 */
public class FrequencyShifterWithSincInterpolation {

    private int frequencyShiftAmount;
    private int targetChunkSize;
    private double threshold;
    private double ratio;
    private int sampleRate;
    private int originalChunkSize;
    private DoubleFFT_1D fft;
    private double fftDouble[];
    private int timer;
    private int limit;
    private double value;
    private double theta;
    private double db;

    private double sum;
    private double position;
    private double resampleRatio;
    private int leftIndex;
    private int i;
    /**
     * Loop counters and scratch values are fields, so one instance must not run
     * applyFrequencyShifting on two threads at once.
     */
    private int j;

    private short val;

    public FrequencyShifterWithSincInterpolation(int frequencyShiftAmount, int sampleRate, int originalChunkSize) {
        this.frequencyShiftAmount = frequencyShiftAmount;
        this.sampleRate = sampleRate;
        this.originalChunkSize = originalChunkSize;

        // Fixed at 1600 whatever the input size. With 480 input samples the resample ratio is
        // 3.333.
        targetChunkSize = 1600;

        fft = new DoubleFFT_1D(targetChunkSize);

        // Twice the chunk size because complexInverse works on interleaved real and imaginary
        // pairs.
        fftDouble = new double[2 * targetChunkSize];

        this.threshold = -10;
        this.ratio = 2;

        timer = 0;

        // 64 taps on each side, so each output sample sums up to 129 input samples.
        this.limit = 64;

        // Resample ratio for up/down sampling
        resampleRatio = (double) targetChunkSize / originalChunkSize;
    }

    // Convert amplitude to dB
    private double amplitudeTodB(double amplitude) {
        return 20.0 * Math.log10(Math.abs(amplitude / 32768.0)); // Convert to decibels
    }

    // Convert dB back to amplitude
    private double dBToAmplitude(double db) {
        return Math.pow(10.0, db / 20.0); // Convert dB to amplitude
    }

    private int sign(double val) {
        return (val < 0) ? -1 : 1;
    }

    // Sinc function for interpolation
    private double sinc(double x) {
        if (x == 0)
            return 1.0;
        return Math.sin(Math.PI * x) / (Math.PI * x);
    }

    // Convert short data to normalized double ([-1.0, 1.0])
    double shortToDoubleNormalized(short val) {
        return val / 32768.0; // Assuming 16-bit audio
    }

    // Convert normalized double data to short, clipped to its range rather than wrapped
    short doubleNormalizedToShort(double val) {
        return ShortArrayUtil.clipToShort(val * 32768); // Convert back to 16-bit PCM
    }

    // Apply frequency shifting with sinc interpolation
    public void applyFrequencyShifting(short[] encodeShortBuffer) {
        // Upsample using sinc interpolation
        for (i = 0; i < targetChunkSize; i++) {
            // Reads and writes only the first originalChunkSize entries of the buffer, which must
            // be at least that long.
            sum = 0;
            // Position in input samples. With ratio 3.333, output index 10 maps to input position
            // 3.0.
            position = i / resampleRatio;
            leftIndex = (int) Math.floor(position);

            for (j = leftIndex - limit; j <= leftIndex + limit; j++) {
                // Taps outside the current chunk contribute nothing, so edge samples use fewer
                // taps and nothing carries over between calls.
                if (j >= 0 && j < originalChunkSize) {
                    sum += shortToDoubleNormalized(encodeShortBuffer[j]) * sinc(position - j);
                }
            }
            fftDouble[i] = sum;
        }

        // Zero-padding the remaining elements
        for (i = targetChunkSize; i < 2 * targetChunkSize; i++) {
            // The upper half must be cleared on every call, because the previous inverse transform
            // left complex data there.
            fftDouble[i] = 0.0;
        }

        // Perform real-to-complex FFT
        fft.realForward(fftDouble);

        // Apply Hilbert transform (zero out negative frequencies, double positive ones)
        for (i = 1; i < targetChunkSize / 2; i++) {
            fftDouble[2 * i] *= 2; // Real part
            fftDouble[2 * i + 1] *= 2; // Imaginary part
        }

        // Zero out negative frequencies
        for (i = targetChunkSize / 2; i < targetChunkSize; i++) {
            fftDouble[2 * i] = 0.0;
            fftDouble[2 * i + 1] = 0.0;
        }

        // Perform complex inverse FFT
        fft.complexInverse(fftDouble, true);

        // Frequency shift (modulation)
        for (i = 0; i < targetChunkSize; i++) {
            // timer persists across calls, so the modulation phase continues from one chunk to the
            // next. It counts upsampled samples, which run at sampleRate * resampleRatio.
            theta = 2 * Math.PI * frequencyShiftAmount * (timer / (sampleRate * resampleRatio));
            value = fftDouble[2 * i] * Math.cos(theta) - fftDouble[2 * i + 1] * Math.sin(theta);
            // Compacting in place works because later iterations read only index 2i+2 and above,
            // which lie past index i.
            fftDouble[i] = value; // Only real part is needed
            timer++;
            // Resets before int overflow; the phase restarts from 0 at that point.
            if (timer == Integer.MAX_VALUE) {
                timer = 0;
            }
        }

        // Downsample back to original size using sinc interpolation
        for (i = 0; i < originalChunkSize; i++) {
            sum = 0;
            position = i * resampleRatio;
            leftIndex = (int) Math.floor(position);

            for (j = leftIndex - limit; j <= leftIndex + limit; j++) {
                if (j >= 0 && j < targetChunkSize) {
                    sum += fftDouble[j] * sinc(position - j);
                }
            }
            encodeShortBuffer[i] = doubleNormalizedToShort(sum); // Convert back to short
        }

        // The same compression as DynamicRangeCompression, with a fixed threshold of -10 dB and
        // ratio 2.
        for (i = 0; i < originalChunkSize; i++) {
            val = encodeShortBuffer[i];
            if (val == 0)
                continue;
            db = amplitudeTodB(val);
            if (db <= threshold)
                continue;
            double newdB = threshold + (db - threshold) / ratio;
            // Convert back to amplitude
            double newAmplitude = dBToAmplitude(newdB);
            encodeShortBuffer[i] = (short) (sign(val) * newAmplitude * 32767);
        }
    }

}
