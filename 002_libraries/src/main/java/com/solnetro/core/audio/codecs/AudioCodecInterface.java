package com.solnetro.core.audio.codecs;

/**
 * An audio encoder or decoder working on 16-bit samples.
 */
public interface AudioCodecInterface {
    AudioCodecTypesInterface getAudioCodecType();

    /**
     * Returns the number of bytes written to out.
     */
    int encodeStream(short[] in, int offset, int length, byte[] out, int outOffset);

    /**
     * Returns the number of samples written to out.
     */
    int decodeStream(byte[] in, int offset, int length, short[] out, int outOffset);

    /**
     * Rebuilds the packet before this one from the forward error correction data that this packet
     * carries. Returns the number of samples written to out.
     */
    int decodeLostPacket(byte[] in, int offset, int length, short[] out, int outOffset);

    void close();
}
