package com.solnetro.audio.util;

import com.solnetro.audio.model.AudioFrameBytePacket;

/**
 * Holds state per instance, unlike DTHVAD, so each audio stream needs its own VadLite.
 */
public class VadLite {
    // Constants for initialization
    private static final int INITIAL_EMIN = 100;

    // Adjust these constants for better adaptation
    private static final double INITIAL_DELTAJ = 1.0001; // Start with slight growth
    private static final double MAX_DELTAJ = 1.2; // Cap the growth to prevent instability
    private static final double LAMDA_SMOOTH = 0.95; // Smoothing factor for lambda adaptation

    private static final double MIN_LAMDA = 0.95;
    private static final double MAX_LAMDA = 0.999;

    // VAD state variables
    private boolean isFirstFrame;
    private double Emax;
    private double Emin;
    private double Lamda;
    private double DeltaJ;

    public VadLite() {
        initVadLight();
    }

    private void initVadLight() {
        Emax = 0;
        Emin = 0;
        isFirstFrame = true;
        Lamda = 0.95;
        DeltaJ = INITIAL_DELTAJ;
    }

    public boolean isSilence(short[] samples, int offset, int samplesLen, AudioFrameBytePacket frame) {
        long Energy = calculateRms(samples, offset, samplesLen);
        frame.rms = (int) Energy;

        if (isFirstFrame) {
            Emax = Energy;
            Emin = INITIAL_EMIN;
            isFirstFrame = false;
        }

        // Adjust Emax if current energy is higher
        if (Energy > Emax) {
            Emax = Energy;
        }

        // Adjust Emin if current energy is lower
        if (Energy < Emin) {
            // Prevent Emin from being zero
            Emin = (Energy == 0 ? INITIAL_EMIN : Energy);
            DeltaJ = INITIAL_DELTAJ; // Reset growth factor
        } else {
            DeltaJ *= INITIAL_DELTAJ;
            // Cap DeltaJ to prevent instability
            if (DeltaJ > MAX_DELTAJ) {
                // At 1.0001 per frame, the cap is reached after about 1823 frames with no quieter
                // one.
                DeltaJ = MAX_DELTAJ;
            }
        }

        // Calculate threshold for silence detection
        long threshold = (long) (((1 - Lamda) * Emax) + (Lamda * Emin));

        // Smoothly adjust Lamda between set min and max bounds
        if (Emax != 0) {
            double newLamda = (Emax - Emin) / Emax;
            newLamda = Math.max(MIN_LAMDA, Math.min(newLamda, MAX_LAMDA));
            // Starting at 0.95 and blending only clamped values, Lamda stays within 0.95 to 0.999,
            // which keeps the threshold close to Emin.
            Lamda = LAMDA_SMOOTH * Lamda + (1 - LAMDA_SMOOTH) * newLamda;
        }

        // Determine if current frame is silence
        boolean isSilence = Energy <= threshold;

        // Update Emin with growth factor, capped by MAX_DELTAJ
        Emin *= DeltaJ;

        return isSilence;
    }

    /**
     * Calculates the RMS energy of the given samples.
     * This implementation minimizes precision loss by using a single division.
     */
    public static long calculateRms(short[] frame, int start, int size) {
        long sumRms = 0;
        for (int i = start; i < start + size; i++) {
            long val = frame[i]; // Cast to long first to avoid overflow during multiplication
            sumRms += val * val;
        }
        // Use Math.sqrt for more accurate square root calculation
        return (long) Math.sqrt((double) sumRms / size);
    }
}
