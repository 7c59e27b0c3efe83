/*
 * Encodes twenty 20 ms frames of 8 kHz mono audio, which are silence and then a 300 Hz tone from
 * frame 10 on. It checks that each packet decodes to a full frame and that frame 10, never decoded
 * itself, can be rebuilt from packet 11.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OpusCodecTest {
    private static final int RATE = 8000, FRAME = 160;

    /**
     * Silence, then a tone from frame 10 on; frame 10 is lost.
     */
    private static short[] frame(int index) {
        short[] pcm = new short[FRAME];
        for (int i = 0; index >= 10 && i < FRAME; i++)
            pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * 300 * (index * FRAME + i) / RATE));
        return pcm;
    }

    private static double rms(short[] samples, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) sum += (double) samples[i] * samples[i];
        // Root mean square of the first length samples; a length of 0 divides 0 by 0.
        return Math.sqrt(sum / length);
    }

    @Test
    void roundTripAndLostPacketRebuiltFromTheNextOnesFEC() {
        OPUSEncoder encoder = new OPUSEncoder(RATE, 1, 24000, new OpusEncoderConfig(true, 10));
        OPUSDecoder decoder = new OPUSDecoder(RATE, 1);
        byte[][] packets = new byte[20][1450];
        int[] lengths = new int[20];
        for (int i = 0; i < 20; i++)
            lengths[i] = encoder.encodeStream(frame(i), 0, FRAME, packets[i], 0);

        short[] out = new short[FRAME];
        for (int i = 0; i < 10; i++)
            assertEquals(FRAME, decoder.decodeStream(packets[i], 0, lengths[i], out, 0));
        // decodeLostPacket gets the packet after the lost one and must return the 160 samples of
        // frame 10.
        assertEquals(FRAME, decoder.decodeLostPacket(packets[11], 0, lengths[11], out, 0));
        double recovered = rms(out, FRAME);
        // Concealment without FEC could only extend the silence before the loss.
        assertTrue(recovered > 3000, "rebuilt tone rms " + recovered);

        for (int i = 11; i < 20; i++)
            assertEquals(FRAME, decoder.decodeStream(packets[i], 0, lengths[i], out, 0));
        // A 10000-amplitude sine has an rms of about 7071; the tolerance of 1500 allows for codec
        // error.
        assertEquals(rms(frame(19), FRAME), rms(out, FRAME), 1500);
        // an empty packet stands for a lost one
        assertEquals(FRAME, decoder.decodeStream(new byte[0], 0, 0, out, 0));
    }
}
