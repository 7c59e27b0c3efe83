/*
 * Shifts every frequency in a chunk of 16-bit samples by frequencyShiftAmount Hz, in place. The
 * chunk is upsampled by straight-line interpolation to targetChunkSize points. A forward FFT, a
 * doubled lower half, a cleared upper half and an inverse FFT turn it into an analytic signal.
 * That signal is multiplied by a carrier whose phase runs on timer, cut back to every
 * samplingRatio-th point, and finally compressed 2:1 above -10 dB. timer and previousValue carry
 * over between calls, so one instance follows one continuous stream; the other fields are scratch
 * space shared by every call.
 */
package com.solnetro.audio.libraries.javaImpl.dsp;

import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.jtransforms.fft.DoubleFFT_1D;

public class FrequencyShiftingWithSampling {

    private int frequencyShiftAmount;
    private int targetChunkSize;
    private double threshold;
    private double ratio;
    private int sampleRate;
    private int originalChunkSize;

    private DoubleFFT_1D fft;

    private double fftDouble[];
    private int samplingRatio;
    private int timer;

    private short previousValue;
    private double delta;
    private double value;
    private double theta;
    private double db;

    private int k;
    private int i;

    private int j;

    private short val;

    public FrequencyShiftingWithSampling(int frequencyShiftAmount, int sampleRate, int originalChunkSize) {
        this.frequencyShiftAmount = frequencyShiftAmount;
        this.sampleRate = sampleRate;
        this.originalChunkSize = originalChunkSize;

        targetChunkSize = 4800;

        fft = new DoubleFFT_1D(targetChunkSize);

        fftDouble = new double[2 * targetChunkSize];

        // This is integer division: 480 input samples give 10. A size that does not divide 4800 is
        // truncated, so fewer than 4800 points receive samples.
        samplingRatio = targetChunkSize / originalChunkSize;

        timer = 0;
        previousValue = 0;

        threshold = -10;
        ratio = 2;
    }

    private double amplitudeTodB(double amplitude) {
        return 20.0 * Math.log10(Math.abs(amplitude / 32768.0)); // Convert to decibels
    }

    private double dBToAmplitude(double db) {
        return Math.pow(10.0, db / 20.0); // Convert dB back to amplitude
    }

    private int sign(double val) {
        return (val < 0) ? -1 : 1;
    }

    public void applyFrequencyShifting(short[] encodeShortBuffer) {
        k = 0;
        // upsampling
        for (i = 0; i < 2 * targetChunkSize; i++) {
            // Indices below originalChunkSize each write samplingRatio points, indices from there
            // up to targetChunkSize write nothing, and the last targetChunkSize indices append
            // zeros after the filled points. With 480 samples, points 0-4799 are filled and
            // 4800-9599 are zero.
            if (i >= targetChunkSize) {
                fftDouble[k++] = 0;
                continue;
            } else if (i >= originalChunkSize) {
                continue;
            }
            // The short operands are promoted to int, so the difference, at most 65535, cannot
            // overflow. Example: previous 0, sample 100 and ratio 10 give delta 10 and points 0,
            // 10, ..., 90, each divided by 32768. The ramp starts at the previous sample, so it
            // joins the last chunk.
            delta = (double) (encodeShortBuffer[i] - previousValue) / samplingRatio;
            for (j = 0; j < samplingRatio; j++) {
                fftDouble[k++] = Math.round(previousValue + j * delta) / 32768.0;
            }
            previousValue = encodeShortBuffer[i];
        }

        // realForward works on the first targetChunkSize values. From here on the array is read as
        // targetChunkSize interleaved real and imaginary pairs.
        fft.realForward(fftDouble);

        // Apply Hilbert transform to create the analytical signal
        for (i = 1; i < targetChunkSize / 2; i++) {
            fftDouble[2 * i] *= 2; // Real part
            fftDouble[2 * i + 1] *= 2; // Imaginary part
        }

        for (i = targetChunkSize / 2; i < targetChunkSize; i++) {
            fftDouble[2 * i] = 0;
            fftDouble[2 * i + 1] = 0;
        }

        // With scaling true, the inverse divides by targetChunkSize, so amplitudes come back on
        // the input scale.
        fft.complexInverse(fftDouble, true);
        k = 0;

        for (i = 0; i < originalChunkSize * samplingRatio; i++) {
            // Keeps every samplingRatio-th upsampled value, writing the originalChunkSize results
            // back from index 0, clipped to short range.
            if (i % samplingRatio == 0) {
                theta = 2 * Math.PI * frequencyShiftAmount * ((double) timer / (sampleRate * samplingRatio));
                // This is the real part of the analytic value times cos(theta) + i sin(theta); the
                // imaginary part of the product is not needed.
                value = fftDouble[2 * i] * Math.cos(theta) - fftDouble[2 * i + 1] * Math.sin(theta);
                encodeShortBuffer[k++] = ShortArrayUtil.clipToShort(value * 32767);
            }
            // Counts upsampled samples, which run at sampleRate * samplingRatio, so timer advances
            // by originalChunkSize * samplingRatio (4800 for 480 samples) on each call.
            timer++;
            if (timer == Integer.MAX_VALUE) {
                timer = 0;
            }
        }

        // This applies the same 2:1 rule above -10 dB as DynamicRangeCompression. A full-scale
        // sample at 0 dB becomes -5 dB, about 0.562 times 32767, or near 18426, so the short cast
        // cannot wrap. A sample at -4 dB becomes -7 dB, about 14636.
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
