/*
 * Stands in for a remote participant of the middleware. Test code makes Opus packets with packet
 * or send, each tagged with its sequence number, wall-clock time and the silence and rms from a
 * VAD. send puts them into a queue keyed by sequence number, which the middleware reads through
 * getReceivedEncodedAudioFrameQueue. The middleware keeps its per-participant state through the
 * plain getters and setters, and whatever it hands to route is copied into a list that routed
 * returns. tone and amplitudeAt make and measure the sine test signals.
 */
package com.solnetro.audio.middleware;

import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OpusEncoderConfig;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.util.LinkedPriorityQueue;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A remote participant as a caller of the middleware keeps it: the Opus packets received from it
 * wait in its queue, and what the middleware routes to it is recorded.
 */
public class TestParticipant implements MediaParticipantInterface {
    public record Routed(String from, byte[] payload, boolean silence) {}

    private final List<Routed> routed = new ArrayList<>();
    /**
     * Volatile so that a value set on one thread is seen by another.
     */
    public volatile boolean muted;
    public volatile boolean disconnected;
    public FileOutputStream fos;
    private String id;
    private final boolean pstn;
    private final LinkedPriorityQueue<AudioFrameBytePacket> queue = new LinkedPriorityQueue<>(2, packet -> packet.sequenceNumber);
    private AudioCodecInterface encoder, decoder;
    // how the remote side encodes what it sends
    private final OPUSEncoder streamEncoder;
    private final VadLite streamVad = new VadLite(), receivingVad = new VadLite(), sendingVad = new VadLite();
    private AudioFrameBytePacket lastDequeuedPacket;
    private AudioFrameShort lastDequeuedShort;
    private boolean recoverLostPacket;
    private long lastDequeuedAudioTimestamp, lastDequeuedSystemTimestamp;
    private int lastPlayedAudioSequence = -1;

    public TestParticipant(String id, int sampleRate, boolean pstn) {
        this.id = id;
        this.pstn = pstn;
        encoder = new OPUSEncoder(sampleRate, 1, 24000, new OpusEncoderConfig());
        decoder = new OPUSDecoder(sampleRate, 1);
        // streamEncoder is kept apart from encoder, so encoding the remote side's packets never
        // touches the codec state the middleware gets through getAudioCodecEncoder.
        streamEncoder = new OPUSEncoder(sampleRate, 1, 24000, new OpusEncoderConfig());
    }

    /**
     * Encodes pcm as this participant's packet, with the sender's rms and silence.
     */
    public AudioFrameBytePacket packet(int sequenceNumber, short[] pcm) {
        // The pool hands back a buffer of at least 1450 bytes with offset 0; len is replaced below
        // by the encoded length.
        AudioFrameBytePacket packet = AudioFrameBytePacket.getNewFrame(1450);
        packet.sequenceNumber = sequenceNumber;
        packet.timestamp = System.currentTimeMillis();
        // The packet goes to the VAD as well; no other line here sets rms.
        packet.silence = streamVad.isSilence(pcm, 0, pcm.length, packet);
        // Every call runs the one streamEncoder, so consecutive calls form one encoded stream in
        // the order of the calls.
        packet.len = streamEncoder.encodeStream(pcm, 0, pcm.length, packet.data, 0);
        return packet;
    }

    public void send(int sequenceNumber, short[] pcm) {
        queue.enqueue(packet(sequenceNumber, pcm));
    }

    public synchronized List<Routed> routed() {
        // Copied under the lock that route takes, so the caller gets a snapshot that later routing
        // does not change.
        return new ArrayList<>(routed);
    }

    /**
     * Frame index of a tone of the given frequency and amplitude that runs on across frames.
     */
    public static short[] tone(int index, int frameSamples, int sampleRate, double frequency, double amplitude) {
        short[] pcm = new short[frameSamples];
        for (int i = 0; i < frameSamples; i++)
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * (index * frameSamples + i) / sampleRate));
        return pcm;
    }

    /**
     * The amplitude of the given frequency in pcm, which must hold whole periods of it.
     */
    public static double amplitudeAt(short[] pcm, int sampleRate, double frequency) {
        double re = 0, im = 0;
        for (int i = 0; i < pcm.length; i++) {
            re += pcm[i] * Math.cos(2 * Math.PI * frequency * i / sampleRate);
            im += pcm[i] * Math.sin(2 * Math.PI * frequency * i / sampleRate);
        }
        // A single-bin DFT: for a sine of amplitude A over whole periods, the sums give a
        // magnitude of A·N/2, so 2·|sum|/N returns A; for example, 700 Hz at 8000 Hz fits exactly
        // 14 periods in 160 samples.
        return 2 * Math.hypot(re, im) / pcm.length;
    }

    @Override public String getID() { return id; }
    @Override public void setID(String id) { this.id = id; }
    @Override public LinkedPriorityQueue getReceivedEncodedAudioFrameQueue() { return queue; }
    @Override public void setLastDequeuedAudioFrameBytePacket(AudioFrameBytePacket packet) { lastDequeuedPacket = packet; }
    @Override public AudioFrameBytePacket getLastDequeuedAudioFrameBytePacket() { return lastDequeuedPacket; }
    @Override public void setLastDequeuedAudioFrameShort(AudioFrameShort frame) { lastDequeuedShort = frame; }
    @Override public AudioFrameShort getLastDequeuedAudioFrameShort() { return lastDequeuedShort; }
    @Override public void setRecoverLostPacket(boolean recoverLostPacket) { this.recoverLostPacket = recoverLostPacket; }
    @Override public boolean isRecoverLostPacket() { return recoverLostPacket; }
    @Override public String getDisplayName() { return id; }
    @Override public VadLite getReceivingVad() { return receivingVad; }
    @Override public VadLite getSendingVadLite() { return sendingVad; }
    @Override public FileOutputStream getFos() { return fos; }
    @Override public boolean isPSTNclient() { return pstn; }
    @Override public AudioCodecInterface getAudioCodecEncoder() { return encoder; }
    @Override public void setAudioCodecEncoder(AudioCodecInterface audioCodecEncoder) { encoder = audioCodecEncoder; }
    @Override public AudioCodecInterface getAudioCodecDecoder() { return decoder; }
    @Override public void setAudioCodecDecoder(AudioCodecInterface audioCodecDecoder) { decoder = audioCodecDecoder; }
    /**
     * Derived from id, so it changes when setID is called.
     */
    @Override public int getMediaID() { return id.hashCode(); }
    @Override public boolean getMuted() { return muted; }
    @Override public long getLastDequeuedAudioTimestamp() { return lastDequeuedAudioTimestamp; }
    @Override public void setLastDequeuedAudioTimestamp(long timestamp) { lastDequeuedAudioTimestamp = timestamp; }
    @Override public int getLastPlayedAudioSequence() { return lastPlayedAudioSequence; }
    @Override public void setLastPlayedAudioSequence(int sequence) { lastPlayedAudioSequence = sequence; }
    @Override public long getLastDequeuedSystemTimestamp() { return lastDequeuedSystemTimestamp; }
    @Override public void setLastDequeuedSystemTimestamp(long timestamp) { lastDequeuedSystemTimestamp = timestamp; }
    @Override public boolean getRetransmissionCheck(int seq) { return false; }
    @Override public boolean disconnect() { disconnected = true; return true; }
    @Override public boolean disconnectAll() { return disconnect(); }

    @Override
    public synchronized int route(String clientID, AudioFrameBytePacket packet) {
        // The bytes from offset to offset+len are copied, so reusing a pooled packet after routing
        // leaves the record unchanged.
        routed.add(new Routed(clientID, Arrays.copyOfRange(packet.data, packet.offset, packet.offset + packet.len), packet.silence));
        return packet.len;
    }
}
