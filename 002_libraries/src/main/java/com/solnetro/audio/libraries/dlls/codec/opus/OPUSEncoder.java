/*
 * Wraps a Concentus OpusEncoder in VoIP mode behind AudioCodecInterface. The constructor fixes the
 * rate, channels and bitrate, and takes the in-band FEC and expected-loss settings from
 * OpusEncoderConfig. encodeStream turns one interleaved frame into one packet; both decode methods
 * throw.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.audio.libraries.dlls.codec.AudioLibDesktopCodecTypesInterface;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.audio.codecs.AudioCodecTypesInterface;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus encoder for VoIP over the pure Java Concentus library. Each encodeStream call encodes one
 * frame, whose length must be a valid Opus frame duration (2.5 to 60 ms).
 */
public class OPUSEncoder implements AudioCodecInterface {
    private final OpusEncoder encoder;
    private final int channels;

    public OPUSEncoder(int sampleRate, int channels, int bitRate, OpusEncoderConfig opusEncoderConfig) {
        this.channels = channels;
        try {
            encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            // Creation failures, such as an unsupported sample rate, surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        encoder.setBitrate(bitRate);
        // The FEC switch and the expected loss percentage are read from opusEncoderConfig once
        // here; later changes to that config do not reach the encoder.
        encoder.setUseInbandFEC(opusEncoderConfig.isEnableFEC());
        encoder.setPacketLossPercent(opusEncoderConfig.getPacketDropPercentage());
    }

    @Override
    public AudioCodecTypesInterface getAudioCodecType() {
        return AudioLibDesktopCodecTypesInterface.OpusEncoder;
    }

    @Override
    public int encodeStream(short[] in, int offset, int length, byte[] out, int outOffset) {
        try {
            // length counts samples across all channels, while Concentus wants samples per
            // channel, so it is divided: 320 interleaved stereo samples make a 160-sample frame.
            // The packet may use the space up to the end of out, and the byte count is returned.
            return encoder.encode(in, offset, length / channels, out, outOffset, out.length - outOffset);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An encoder decodes nothing.
     */
    @Override
    public int decodeStream(byte[] in, int offset, int length, short[] out, int outOffset) {
        throw new UnsupportedOperationException("OPUSEncoder does not decode");
    }

    @Override
    public int decodeLostPacket(byte[] in, int offset, int length, short[] out, int outOffset) {
        throw new UnsupportedOperationException("OPUSEncoder does not decode");
    }

    @Override
    public void close() {
    }
}
