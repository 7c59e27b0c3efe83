/*
 * Checks that the echo canceller removes most of a delayed, halved copy of played noise from the
 * captured frames. Ten seconds of Gaussian noise are fed in 80-sample frames, and only the energy
 * of the last second is compared, once the filter has had time to adapt.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.speex;

import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class EchoCancellerTest {

    @Test
    void cancelEchoLowersTheEchoOfItsEchoData() {
        int rate = 8000, frame = 80, delay = 240;
        EchoCanceller echoCanceller = new EchoCanceller(rate, 2 * frame, 800);
        Random random = new Random(4);
        short[] played = new short[10 * rate];
        for (int i = 0; i < played.length; i++) played[i] = (short) (3000 * random.nextGaussian());

        // Two bytes per sample, because the played frame is handed over as little-endian 16-bit
        // bytes.
        byte[] echoData = new byte[2 * frame];
        short[] captured = new short[frame];
        double before = 0, after = 0;
        for (int start = 0; start + frame <= played.length; start += frame) {
            for (int i = 0; i < frame; i++)
                captured[i] = (short) (start + i >= delay ? played[start + i - delay] / 2 : 0);
            double in = 0, out = 0;
            for (short sample : captured) in += (double) sample * sample;
            ShortArrayUtil.convertShortToByte(played, start, frame, echoData, 0);
            // cancelEcho works on captured in place, so the energy after it is read from the same
            // array.
            echoCanceller.cancelEcho(captured, 0, echoData, 0);
            for (short sample : captured) out += (double) sample * sample;
            if (start >= played.length - rate) {
                before += in;
                after += out;
            }
        }
        echoCanceller.close();
        assertTrue(after / before < 0.1, "kept " + after / before + " of the echo energy");
    }
}
