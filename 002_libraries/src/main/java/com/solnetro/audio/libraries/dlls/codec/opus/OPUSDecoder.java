package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.audio.libraries.dlls.codec.AudioLibDesktopCodecTypesInterface;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.audio.codecs.AudioCodecTypesInterface;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusPacketInfo;

/**
 * Opus decoder over the pure Java Concentus library.
 */
public class OPUSDecoder implements AudioCodecInterface {
    private final OpusDecoder decoder;
    private final int channels;

    public OPUSDecoder(int sampleRate, int channels) {
        this.channels = channels;
        try {
            decoder = new OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public AudioCodecTypesInterface getAudioCodecType() {
        return AudioLibDesktopCodecTypesInterface.OpusDecoder;
    }

    /**
     * A decoder encodes nothing.
     */
    @Override
    public int encodeStream(short[] in, int offset, int length, byte[] out, int outOffset) {
        throw new UnsupportedOperationException("OPUSDecoder does not encode");
    }

    @Override
    public int decodeStream(byte[] in, int offset, int length, short[] out, int outOffset) {
        return decode(in, offset, length, out, outOffset, false);
    }

    @Override
    public int decodeLostPacket(byte[] in, int offset, int length, short[] out, int outOffset) {
        return decode(in, offset, length, out, outOffset, true);
    }

    /**
     * Decodes as many samples per channel as the packet holds; with decodeFEC the lost packet
     * before it is taken to be as long. An empty packet, such as the server forwards for a lost
     * one that it rebuilt, is concealed as lost, as long as the last packet.
     */
    private int decode(byte[] in, int offset, int length, short[] out, int outOffset, boolean decodeFEC) {
        try {
            int frameSize = length == 0 ? decoder.getLastPacketDuration() : OpusPacketInfo.getNumSamples(decoder, in, offset, length);
            return decoder.decode(in, offset, length, out, outOffset, frameSize, decodeFEC) * channels;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
    }
}
