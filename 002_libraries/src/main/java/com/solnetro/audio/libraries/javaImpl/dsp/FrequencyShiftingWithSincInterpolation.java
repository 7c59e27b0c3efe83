/*
 * Shifts a chunk of 16-bit samples by frequencyShiftAmount Hz, in place. applyFrequencyShifting
 * normalizes the samples to doubles, sinc-upsamples them to targetChunkSize points and builds an
 * analytic signal through applyHilbertTransformation. It then rotates each point by a carrier
 * whose phase runs on the persistent timer, keeps the real parts, and sinc-downsamples them back
 * before scaling to shorts. The constructor sizes the buffers from dataSizeInShort, while
 * audioDouble and fft are created on the first call, so every call must pass an array of exactly
 * dataSizeInShort samples.
 */
package com.solnetro.audio.libraries.javaImpl.dsp;

import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.jtransforms.fft.DoubleFFT_1D;

public class FrequencyShiftingWithSincInterpolation {
    private int frequencyShiftAmount;
    private int sampleRate;
    private int timer;
    private int targetChunkSize;

    private short inputAudio[];

    private double audioDouble[], signal[];
    private int originalChunkSize;
    private double resampleRatio;

    private double sum;

    private double position;
    private int leftIndex;
    private DoubleFFT_1D fft;
    private double fftData[], analyticalSignal[], finalUpSample[], downsample[];
    private double real;
    double imag;
    double shiftReal;
    double shiftImag;
    double newReal;
    double newImag;

    public FrequencyShiftingWithSincInterpolation(int frequencyShiftAmount, int sampleRate, int dataSizeInShort) {
        this.frequencyShiftAmount = frequencyShiftAmount;
        this.sampleRate = sampleRate;
        timer = 0;
        targetChunkSize = 1600;
        this.originalChunkSize = dataSizeInShort;
        signal = new double[targetChunkSize];

        // This is the number of points per input sample: 1600 / 160 gives 10.0, and 1600 / 480
        // gives about 3.333.
        resampleRatio = (double) targetChunkSize / originalChunkSize;
        fftData = new double[2 * targetChunkSize];
        finalUpSample = new double[targetChunkSize];
        downsample = new double[originalChunkSize];
    }

    private void shortToDoubleNormalized(short[] data) {
        for (int i = 0; i < data.length; i++) {
            audioDouble[i] = data[i] / 32768.0;
        }
    }

    private double sinc(double x) {
        if (x == 0) {
            return 1.0; // Handle division by zero
        }
        return Math.sin(Math.PI * x) / (Math.PI * x); // Sinc function
    }

    private void getSincInterpolationUpSample() {
        for (int i = 0; i < targetChunkSize; i++) {
            sum = 0;
            // Maps the output point back to a fractional input position; with ratio 3.333, point 5
            // falls at 1.5.
            position = i / resampleRatio;
            leftIndex = (int) Math.floor(position);

            // Uses seventeen taps centred on leftIndex. Taps outside the input are dropped, so
            // points near the edges use fewer samples. Because sinc is zero at every nonzero
            // integer, a whole-number position such as 2.0 returns audioDouble[2] unchanged.
            for (int j = leftIndex - 8; j <= leftIndex + 8; j++) {
                if (j >= 0 && j < audioDouble.length) {
                    sum += audioDouble[j] * sinc(position - j);
                }
            }

            signal[i] = sum;
        }

    }

    private void getSincInterpolationDownsample(double[] audio) {
        // Downsample back to the original length using sinc interpolation
        resampleRatio = (double) targetChunkSize / originalChunkSize;
        for (int i = 0; i < originalChunkSize; i++) {
            sum = 0;
            // With ratio 10, output i lands exactly on point 10 * i, so downsampling just picks
            // every tenth point.
            position = i * resampleRatio;

            // Sum over sinc kernel
            leftIndex = (int) Math.floor(position);
            for (int j = leftIndex - 8; j <= leftIndex + 8; j++) {
                if (j >= 0 && j < audio.length) {
                    sum += audio[j] * sinc(position - j);
                }
            }

            // Store the downsampled value
            downsample[i] = sum;
        }
    }

    private double[] applyHilbertTransformation(double[] signal) {
        // Sized once from the first signal, which is always the targetChunkSize-long signal
        // buffer.
        if (fft == null) {
            fft = new DoubleFFT_1D(signal.length);
        }
        // Clears the buffer, which still holds the previous call's inverse output, before the real
        // values are copied into its first half.
        for (int i = 0; i < fftData.length; i++) {
            fftData[i] = 0;
        }
        System.arraycopy(signal, 0, fftData, 0, signal.length);
        fft.realForward(fftData);

        // Apply Hilbert transform to create the analytical signal
        for (int i = 1; i < signal.length / 2; i++) {
            fftData[2 * i] *= 2; // Real part
            fftData[2 * i + 1] *= 2; // Imaginary part
        }

        for (int i = signal.length / 2; i < signal.length; i++) {
            fftData[2 * i] = 0;
            fftData[2 * i + 1] = 0;
        }

        fft.complexInverse(fftData, true);

        // Returns fftData itself, so the caller's writes to analyticalSignal go into this shared
        // buffer.
        return fftData;
    }

    public void applyFrequencyShifting(short[] audio) {

        this.inputAudio = audio;

        // Created once, sized from the first input array.
        if (audioDouble == null) {
            audioDouble = new double[audio.length];
        }

        shortToDoubleNormalized(audio);
        getSincInterpolationUpSample();
        analyticalSignal = applyHilbertTransformation(signal);

        for (int i = 0; i < signal.length; i++) {
            real = analyticalSignal[2 * i];
            imag = analyticalSignal[2 * i + 1];
            // The phase runs on the persistent timer, which counts upsampled samples at
            // sampleRate * resampleRatio. At 100 Hz shift, 16000 Hz and 160-sample chunks, timer
            // 1600 gives exactly 1 whole cycle.
            shiftReal = Math.cos(2 * Math.PI * frequencyShiftAmount * (timer / (sampleRate * resampleRatio)));
            shiftImag = Math.sin(2 * Math.PI * frequencyShiftAmount * (timer / (sampleRate * resampleRatio)));
            // Complex multiplication for frequency shifting
            newReal = real * shiftReal - imag * shiftImag;
            newImag = real * shiftImag + imag * shiftReal;
            analyticalSignal[2 * i] = newReal;
            analyticalSignal[2 * i + 1] = newImag;
            timer = timer + 1;
            if (timer == Integer.MAX_VALUE) {
                timer = 0;
            }
        }

        for (int i = 0; i < targetChunkSize; i++) {
            finalUpSample[i] = 0.0;
        }

        // Keeps only the real parts of the shifted analytic signal.
        for (int i = 0; i < signal.length; i++) {
            finalUpSample[i] = analyticalSignal[2 * i];
        }

        getSincInterpolationDownsample(finalUpSample);

        for (int i = 0; i < audio.length; i++) {
            // Scaled back by 32767, while the input was divided by 32768, and clipped to short
            // range.
            audio[i] = ShortArrayUtil.clipToShort(downsample[i] * 32767);
        }

    }

}
