/*
 * Declares what the audio middleware needs from one media participant: its identity, the queue of
 * encoded frames received from it, its mute state, a voice activity detector for each direction,
 * its encoder and decoder, and the state left by the last dequeue or playback.
 * ClientAudioMiddleware passes a collection of these to ClientAudioStreamsProcessor when it sets
 * up playback.
 */
package com.solnetro.audio.middleware;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.util.LinkedPriorityQueue;

import java.io.FileOutputStream;

public interface MediaParticipantInterface {
    public String getID();
    public void setID(String id);
    public LinkedPriorityQueue getReceivedEncodedAudioFrameQueue();
    /**
     * The setter and getter pairs below keep each participant's dequeue and playback state on the
     * participant itself, so whatever drains the queue can store it and read it back on the next
     * pass.
     */
    public void setLastDequeuedAudioFrameBytePacket(AudioFrameBytePacket audioFrameBytePacket);
    public AudioFrameBytePacket getLastDequeuedAudioFrameBytePacket();
    public void setLastDequeuedAudioFrameShort(AudioFrameShort lastDequeuedAudioFrameShort);
    public AudioFrameShort getLastDequeuedAudioFrameShort();
    public void setRecoverLostPacket(boolean recoverLostPacket);
    public boolean isRecoverLostPacket();
    public String getDisplayName();
    public VadLite getReceivingVad();
    public VadLite getSendingVadLite();
    public FileOutputStream getFos();
    public boolean isPSTNclient();
    public AudioCodecInterface getAudioCodecEncoder();
    public void setAudioCodecEncoder(AudioCodecInterface audioCodecEncoder);
    public AudioCodecInterface getAudioCodecDecoder();
    public void setAudioCodecDecoder(AudioCodecInterface audioCodecDecoder);
    public int getMediaID();
    public boolean getMuted();
    public long getLastDequeuedAudioTimestamp();
    public void setLastDequeuedAudioTimestamp(long timestamp);
    public int getLastPlayedAudioSequence();
    public void setLastPlayedAudioSequence(int sequence);
    public long getLastDequeuedSystemTimestamp();
    public void setLastDequeuedSystemTimestamp(long lastDequeuedSystemTimestamp);

    public boolean getRetransmissionCheck(int seq);

    public boolean disconnect();
    public boolean disconnectAll();

    public int route(String clientID, AudioFrameBytePacket clientAudioRxQueue);
}
