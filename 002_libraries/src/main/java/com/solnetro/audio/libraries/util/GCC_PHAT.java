package com.solnetro.audio.libraries.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * GCC-PHAT estimation of the time delay between a captured (mic) signal and a reference signal.
 */
public class GCC_PHAT {

    public static GCC_PHAT gccPhat = null;

    /**
     * Lazily creates the shared instance without synchronization. The class keeps no per-instance
     * state.
     */
    public static GCC_PHAT getInstance(){

        if(gccPhat == null){
            gccPhat = new GCC_PHAT();
        }
        return gccPhat;
    }

    /**
     * Reads little-endian signed 16-bit samples: the high byte is sign-extended and the low byte
     * masked. Bytes 0x00, 0x80 give -32768, about -1.00003. An odd length throws on the last pair.
     */
    public double[] getDoubleArrayFromByteArray(byte[] audioData) {
        double[] doubleData = new double[audioData.length / 2];
        long sample = 0;
        for (int j = 0, k = 0; j < audioData.length; j += 2) {
            sample = (((long) audioData[j + 1] << 8) | ((long) audioData[j] & 0xFF));
            doubleData[k] = (sample) / 32767d;
            k++;
        }
        return doubleData;
    }

    /**
     * Returns the delay of signal relative to refSignal, in seconds. refSignal must be no longer
     * than signal, and a shorter one is zero-padded.
     */
    public double getTau(double[] signal, double[] refSignal, int sampleRate) {
        int n = signal.length;

        // realForwardFull needs 2n slots and fills them with n interleaved complex bins.
        DoubleFFT_1D fft = new DoubleFFT_1D(n);

        // FFT
        double[] fftSig = new double[n * 2];
        double[] fftRefSig = new double[n * 2];
        System.arraycopy(signal, 0, fftSig, 0, signal.length);
        System.arraycopy(refSignal, 0, fftRefSig, 0, refSignal.length);
        fft.realForwardFull(fftSig);
        fft.realForwardFull(fftRefSig);

        // Cross correlation in frequency domain
        double[] R = new double[n * 2];
        for (int i = 0; i < n * 2; i += 2) {
            double realSig = fftSig[i], imagSig = fftSig[i + 1];
            double realRefSig = fftRefSig[i], imagRefSig = fftRefSig[i + 1];

            // This multiplies the signal spectrum by the conjugate of the reference spectrum.
            double realCross = realSig * realRefSig + imagSig * imagRefSig;
            double imagCross = imagSig * realRefSig - realSig * imagRefSig;
            double magnitude = Math.sqrt(realCross * realCross + imagCross * imagCross);

            // Phase transform: keep only the phase by normalizing to unit magnitude
            if (magnitude > 1e-15) {
                realCross /= magnitude;
                imagCross /= magnitude;
            }
            R[i] = realCross;
            R[i + 1] = imagCross;
        }

        // Cross correlation in time domain
        fft.complexInverse(R, false);

        // take coefficients from n - maxShift up to n, followed by 0 to maxShift; R holds them as
        // interleaved complex values, of which the real parts are read
        int maxShift = n / 2;
        double[] cc = new double[maxShift * 2 + 1];
        if (n >= maxShift) {
            for (int i = 0; i < cc.length; i++)
                cc[i] = R[2 * ((i - maxShift + n) % n)];

            // Find the index of the peak value; cc[0] is the lag -maxShift
            int shift = -maxShift;
            double maxValue = Math.abs(cc[0]);
            // The strict comparison keeps the first of several equal peaks.
            for (int i = 0; i < cc.length; i++) {
                if (Math.abs(cc[i]) > maxValue) {
                    maxValue = Math.abs(cc[i]);
                    shift = i - maxShift;
                }
            }
            // The result is in seconds: at 16000 Hz, a shift of 160 samples gives 0.01.
            return (double) shift / sampleRate;
        }
        return 490D; // fallback delay
    }

    public int getEstimatedTimeDelay(String micFilePath, String refFilePath) {
        int sampleRate = 16000;
        int millis = 1000;
        // One second of 16-bit mono at 16 kHz is 16000 * 2 = 32000 bytes, i.e. 16000 samples.
        int length = (int) (sampleRate * 2 * (millis / 1000D));

        File micFile = new File(micFilePath);
        File refFile = new File(refFilePath);
        try (FileInputStream micFis = new FileInputStream(micFile);
             FileInputStream refFis = new FileInputStream(refFile)) {
            byte[] micByte = new byte[length];
            // Bytes that read does not fill stay zero.
            micFis.read(micByte, 0, length);

            byte[] refByte = new byte[length];
            refFis.read(refByte, 0, length);

            double[] micDouble = getDoubleArrayFromByteArray(micByte);
            double[] refDouble = getDoubleArrayFromByteArray(refByte);

            double tau = getTau(micDouble, refDouble, sampleRate);
            // Converted to milliseconds, so a tau of 0.02 s gives 20.
            double t = tau * 1000D; // millisecond

            return (int) Math.round(t);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 490; // fallback delay
    }
}
