/*
 * Checks the delay estimate between two signals, both on sample arrays, where the result is in
 * seconds, and on raw 16-bit little-endian files, where it is in milliseconds. The second argument
 * is the reference and the first a copy shifted by a known number of samples at 16 kHz.
 */
package com.solnetro.audio.libraries.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class GCC_PHATTest {
    private static final int RATE = 16000;

    private static double[] noise(int length) {
        // The fixed seed makes each call return the same noise.
        Random random = new Random(5);
        double[] samples = new double[length];
        // A spread of 0.3 keeps nearly all samples inside plus or minus 1, the range that raw maps
        // onto 16-bit values.
        for (int i = 0; i < length; i++) samples[i] = 0.3 * random.nextGaussian();
        return samples;
    }

    /**
     * signal delayed by lag samples, zeros shifted in.
     */
    private static double[] delayed(double[] signal, int lag) {
        double[] out = new double[signal.length];
        for (int i = 0; i < signal.length; i++)
            if (i - lag >= 0 && i - lag < signal.length) out[i] = signal[i - lag];
        return out;
    }

    private static Path raw(Path file, double[] samples) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double sample : samples) bytes.putShort((short) (sample * 32767));
        return Files.write(file, bytes.array());
    }

    @Test
    void tauIsTheDelayBehindTheReferenceForPositiveAndNegativeLags() {
        double[] reference = noise(8000);
        GCC_PHAT gccPhat = GCC_PHAT.getInstance();
        // 160 samples at 16000 Hz give 0.01 s.
        assertEquals(0.01, gccPhat.getTau(delayed(reference, 160), reference, RATE), 1e-9);
        assertEquals(0.05, gccPhat.getTau(delayed(reference, 800), reference, RATE), 1e-9);
        // A lag of -320 means the first signal leads the reference by 0.02 s.
        assertEquals(-0.02, gccPhat.getTau(delayed(reference, -320), reference, RATE), 1e-9);
    }

    @Test
    void estimatedTimeDelayOfTwoFilesInMilliseconds(@TempDir Path dir) throws Exception {
        double[] reference = noise(RATE);
        Path mic = raw(dir.resolve("mic.raw"), delayed(reference, 320));
        Path ref = raw(dir.resolve("ref.raw"), reference);
        // 320 samples at 16 kHz are 20 ms.
        assertEquals(20, GCC_PHAT.getInstance().getEstimatedTimeDelay(mic.toString(), ref.toString()));
    }
}
