/*
 * Checks that UpSampling returns as many bytes as the frame holds and writes into upSampleByte
 * each input sample one place later. The first output sample is taken from the last sample of the
 * previous frame, or zero before any frame.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UpSamplingTest {

    private static AudioFrameBytePacket frame(short... samples) {
        AudioFrameBytePacket frame = new AudioFrameBytePacket(2 * samples.length);
        ShortArrayUtil.convertShortToByte(samples, 0, samples.length, frame.data, 0);
        return frame;
    }

    private static short[] upSampled(UpSampling upSampling, int bytes) {
        short[] out = new short[bytes / 2];
        ShortArrayUtil.convertByteToShort(upSampling.upSampleByte, 0, bytes, out, 0);
        return out;
    }

    @Test
    void eachOutputSampleIsThePreviousInputSampleAcrossFrames() {
        UpSampling upSampling = new UpSampling();
        assertEquals(6, upSampling.applySampling(frame((short) 10, (short) 20, (short) 30)));
        assertArrayEquals(new short[]{0, 10, 20}, upSampled(upSampling, 6));
        // The second frame starts with 30, the last sample of the first frame.
        assertEquals(4, upSampling.applySampling(frame((short) 40, (short) 50)));
        assertArrayEquals(new short[]{30, 40}, upSampled(upSampling, 4));
    }
}
