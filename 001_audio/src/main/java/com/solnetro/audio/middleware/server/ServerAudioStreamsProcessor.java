package com.solnetro.audio.middleware.server;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.AudioFrameComparator;
import com.solnetro.audio.util.PreciseSleeper;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.util.LinkedPriorityQueue;
import com.solnetro.core.util.SimpleByteArrayPrinter;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A Thread whose run method is the whole processing loop; the mix buffers, decode slots and
 * silence array are allocated once in the constructor and reused by every tick of that loop.
 */
public class ServerAudioStreamsProcessor extends Thread {
    /**
     * Set true when run starts and false by shutDown; the loop reads it once at the top of each
     * pass, so a stop takes effect at the next pass.
     */
    private boolean running = false;
    /**
     * loopStartTime is System.nanoTime at the start of the current tick; it is the clock both for
     * pacing the sleep and for removeParticipantIfTimeout, and it is stored as a participant's
     * last dequeued system timestamp.
     */
    private long loopStartTime, loopEndTime;
    private final ServerAudioRmsMixer serverAudioRmsMixer;
    public AudioFrameComparator audioFrameComparator;
    /**
     * Caps the number of speakers decoded, mixed or forwarded per tick at 3, and sizes the input
     * and output mix arrays.
     */
    private final int topN_count_max = 3;
    private final AudioConfigurations audioConfigurations;
    private Collection<? extends MediaParticipantInterface> mediaParticipantCollection;
    private final ArrayList<MediaParticipantInterface> participantList = new ArrayList<>();
    /**
     * One reusable decode target per top-N slot, filled in sorted order. For a non-PSTN speaker
     * the slot object is also stored as the participant's last dequeued short frame, which is why
     * clearLastDequeuedPacket does not return it to the pool.
     */
    private final AudioFrameShort[] mixInput_audioFrameShortList = new AudioFrameShort[topN_count_max];
    /**
     * Four sample buffers: the router reads index i for a PSTN speaker in slot i and index
     * topN_count for PSTN listeners outside the top N, so the extra slot gives index 3 when
     * topN_count is 3.
     */
    private final short[][] mixOutput_ShortList = new short[topN_count_max + 1][];
    private final AudioProcessorEngine audioProcessorEngine;
    private long loopCount = 0;
    /**
     * Never written after allocation, so it holds all-zero samples; routeWrapper encodes it
     * whenever it must send an encoded silence frame.
     */
    private final short[] tempShortArray;


    /**
     * The participant collection is held by reference, so entries added or removed by other code
     * appear at the next tick, and timeouts here remove entries from it; every buffer is sized by
     * getFrameSizeInShort.
     */
    public ServerAudioStreamsProcessor(AudioConfigurations audioConfigurations, Collection<? extends MediaParticipantInterface> mediaParticipantCollection, AudioProcessorEngine audioProcessorEngine) {
        this.mediaParticipantCollection = mediaParticipantCollection;
        this.audioConfigurations = audioConfigurations;
        serverAudioRmsMixer = new ServerAudioRmsMixer(audioConfigurations.getFrameSizeInShort());
        audioFrameComparator = new AudioFrameComparator();
        this.audioProcessorEngine = audioProcessorEngine;
        for (int i = 0; i < topN_count_max; i++) {
            mixInput_audioFrameShortList[i] = AudioFrameShort.getNewFrame(audioConfigurations.getFrameSizeInShort());
            mixOutput_ShortList[i] = new short[audioConfigurations.getFrameSizeInShort()];
        }
        mixOutput_ShortList[topN_count_max] = new short[audioConfigurations.getFrameSizeInShort()]; //SUB Level Mix
        tempShortArray = new short[audioConfigurations.getFrameSizeInShort()];
    }

    /**
     * Returns the engine given to the constructor, the same instance passed to the mixer on every
     * tick.
     */
    public AudioProcessorEngine getAudioFilters() {
        return audioProcessorEngine;
    }

    /**
     * participantList is rebuilt from the collection each tick, so the previous tick's entries,
     * including removed participants, must be cleared first.
     */
    private void clearLists() {
        participantList.clear();
    }

    /**
     * Converts the decoded samples to bytes in a pooled packet and appends them to the
     * participant's output stream only when it has one; a write failure becomes a RuntimeException
     * that run's catch counts as a failed tick.
     */
    private void writeFileForParticipant(MediaParticipantInterface participantInterface, AudioFrameShort shortFrame) {
        if (participantInterface.getFos() != null) {
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(audioConfigurations.getFrameSizeInByte());
            frame.len = ShortArrayUtil.convertShortToByte(shortFrame.data, 0, shortFrame.len, frame.data, 0);
            try {
                participantInterface.getFos().write(frame.data, 0, frame.len);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            AudioFrameBytePacket.freeFrame(frame);
        }
    }

    /**
     * Returns true when the participant contributes no frame this tick; the checks run in order,
     * and the empty-queue and muted branches also change queue state before returning.
     */
    private boolean isParticipantSkippable(MediaParticipantInterface participantInterface) {
        if (mediaParticipantCollection.isEmpty()) return true;
        // An empty queue is flagged as waiting before the skip; run later treats a null dequeue as
        // meaning the queue was empty or waiting.
        if (participantInterface.getReceivedEncodedAudioFrameQueue().isEmpty()) {
            participantInterface.getReceivedEncodedAudioFrameQueue().setWaiting(true);
            LoggerInterface.ServerAudioMiddleware.debug("Setting isWaiting: {} due to queue size: {} for: {}", participantInterface.getReceivedEncodedAudioFrameQueue().isWaiting(), participantInterface.getReceivedEncodedAudioFrameQueue().getSize(), participantInterface.getDisplayName());
            return true;
        }
        if (participantInterface.getMuted()) {
            LoggerInterface.ServerAudioMiddleware.debug("ignoring muted frame for: {} last played: {} q_size: {} queue: {} last played: {}", participantInterface.getDisplayName(), participantInterface.getLastPlayedAudioSequence(), participantInterface.getReceivedEncodedAudioFrameQueue().getSize(), participantInterface.getReceivedEncodedAudioFrameQueue(), participantInterface.getLastPlayedAudioSequence());
            // Muting discards everything queued and sets the last played sequence to -1;
            // decodeAudioFrame attempts loss recovery only when that sequence is not -1, so the
            // first frame after unmuting is not compared against a stale sequence.
            participantInterface.getReceivedEncodedAudioFrameQueue().reset();
            participantInterface.setLastPlayedAudioSequence(-1);
            LoggerInterface.ServerAudioMiddleware.debug("ignoring muted frame for: {} last played: {} queue: {} last played: {}", participantInterface.getDisplayName(), participantInterface.getLastPlayedAudioSequence(), participantInterface.getReceivedEncodedAudioFrameQueue().getSize(), participantInterface.getLastPlayedAudioSequence());
            return true;
        }
        // Also skipped while the participant's retransmission check is true for its last played
        // sequence.
        if (participantInterface.getRetransmissionCheck(participantInterface.getLastPlayedAudioSequence())) return true;
        return false;
    }

    /**
     * Decodes byteFrame into shortFrame, sets its silence and rms, advances the participant's last
     * played sequence and timestamp, and returns the sample count (0 without a decoder).
     */
    private int decodeAudioFrame(MediaParticipantInterface participantInterface, AudioFrameShort shortFrame, AudioFrameBytePacket byteFrame) {
        LoggerInterface.ServerAudioMiddleware.debug("participant {} (incoming) dataSeq {} dataLen {} data {}",
                participantInterface.getID(), byteFrame.sequenceNumber, byteFrame.len, SimpleByteArrayPrinter.printHexArray(byteFrame.data, 0, byteFrame.len, 0, 100));
        AudioCodecInterface audioCodecDecoder = participantInterface.getAudioCodecDecoder();
        if (audioCodecDecoder == null) {
            LoggerInterface.ServerAudioMiddleware.debug("participant {} decoderLibs null !", participantInterface.getID());
            // In every shown caller byteFrame is the participant's last dequeued packet, so
            // clearLastDequeuedPacket frees it here; callers must read the packet back from the
            // participant instead of reusing their own reference.
            participantInterface.setLastDequeuedAudioTimestamp(byteFrame.timestamp);
            participantInterface.setLastPlayedAudioSequence(byteFrame.sequenceNumber);
            clearLastDequeuedPacket(participantInterface);
            return 0;
        }
        String decoderType = audioCodecDecoder.getAudioCodecType().getAudioCodecName();
        // Detect lost packet and recover
        if (participantInterface.getLastPlayedAudioSequence() != -1 && decoderType.equals("OpusDecoder") && participantInterface.isRecoverLostPacket()
                && SequenceUtils.distance(participantInterface.getLastPlayedAudioSequence(), byteFrame.sequenceNumber) == 2) {
            // Recovery needs an Opus decoder, a known last played sequence, the recover flag and a
            // gap of exactly one packet: with last played 41 and byteFrame 43 the distance is 2
            // and lostSeq becomes 42.
            int lostSeq = SequenceUtils.previousSequence(byteFrame.sequenceNumber);
            LoggerInterface.ServerAudioMiddleware.debug("recovering lost packet seq {} by seq {} for participant {}", lostSeq, byteFrame.sequenceNumber, participantInterface.getID());
            // The lost frame's samples come from decodeLostPacket fed the arriving packet's
            // payload; the arriving packet itself is not decoded this tick.
            shortFrame.len = audioCodecDecoder.decodeLostPacket(byteFrame.data, 0, byteFrame.len, shortFrame.data, 0);
            // A zero-capacity pooled packet represents the lost sequence and replaces byteFrame as
            // the last dequeued packet, so the next tick's clearLastDequeuedPacket frees it; its
            // timestamp is the arriving one minus 10000.
            AudioFrameBytePacket lostAudioFrameBytePacket = AudioFrameBytePacket.getNewFrame(0);
            lostAudioFrameBytePacket.sequenceNumber = lostSeq;
            lostAudioFrameBytePacket.timestamp = byteFrame.timestamp - 10000;
            participantInterface.setLastDequeuedAudioFrameBytePacket(lostAudioFrameBytePacket);
            participantInterface.setLastDequeuedAudioTimestamp(lostAudioFrameBytePacket.timestamp);
            // Non-PSTN: silence is copied from the arriving packet and rms is measured on the
            // recovered samples. PSTN: the receiving VAD decides silence, and rms is read from the
            // packet after the VAD call that receives it.
            if (!participantInterface.isPSTNclient()) {
                lostAudioFrameBytePacket.silence = byteFrame.silence;
                lostAudioFrameBytePacket.rms = (int) VadLite.calculateRms(shortFrame.data, 0, shortFrame.len);
                shortFrame.isSilence = lostAudioFrameBytePacket.silence;
                shortFrame.rmsEnergy = lostAudioFrameBytePacket.rms;
            } else {
                lostAudioFrameBytePacket.silence = participantInterface.getReceivingVad().isSilence(shortFrame.data, 0, shortFrame.len, lostAudioFrameBytePacket);
                shortFrame.rmsEnergy = lostAudioFrameBytePacket.rms;
                shortFrame.isSilence = lostAudioFrameBytePacket.silence;
            }
            // byteFrame goes back into the receive queue instead of being freed, so it is dequeued
            // and decoded normally next tick; setting last played to lostSeq makes that decode see
            // a distance of 1 and skip recovery.
            participantInterface.getReceivedEncodedAudioFrameQueue().enqueue(byteFrame);
            participantInterface.setLastPlayedAudioSequence(lostSeq);
        } else {
            shortFrame.len = audioCodecDecoder.decodeStream(byteFrame.data, 0, byteFrame.len, shortFrame.data, 0);
            participantInterface.setLastDequeuedAudioFrameBytePacket(byteFrame);
            participantInterface.setLastDequeuedAudioTimestamp(byteFrame.timestamp);
            // Non-PSTN packets already carry silence and rms and are used as they are; PSTN frames
            // are measured here with the receiving VAD, and payloads of 2 bytes or less are forced
            // silent.
            if (!participantInterface.isPSTNclient()) {
                shortFrame.isSilence = byteFrame.silence;
                shortFrame.rmsEnergy = byteFrame.rms;
            } else {
                byteFrame.silence = participantInterface.getReceivingVad().isSilence(shortFrame.data, 0, shortFrame.len, byteFrame);
                if (byteFrame.len <= 2) byteFrame.silence = true;
                shortFrame.rmsEnergy = byteFrame.rms;
                shortFrame.isSilence = byteFrame.silence;
            }
            participantInterface.setLastPlayedAudioSequence(byteFrame.sequenceNumber);
        }
        // The decoded frame is kept on the participant, and written to its file. For PSTN this is
        // what the mixing step copies later in the tick.
        writeFileForParticipant(participantInterface, shortFrame);
        participantInterface.setLastDequeuedAudioFrameShort(shortFrame);
        return shortFrame.len;
    }

    /**
     * With isEncode false the packet is forwarded unchanged, labelled by preFix. With isEncode
     * true the shared audioFrameBytePacket is first reset to an empty silent packet, because the
     * same object carries every encoded route of a tick, and then filled in one of three ways.
     */
    private void routeWrapper(boolean isEncode, boolean isSilence, short[] inputShortArray, String preFix, AudioFrameBytePacket audioFrameBytePacket, MediaParticipantInterface participantInterface) {
        if (!isEncode) {
            participantInterface.route(preFix, audioFrameBytePacket);
        } else {
            AudioCodecInterface audioCodecEncoder = participantInterface.getAudioCodecEncoder();
            audioFrameBytePacket.rms = 0;
            audioFrameBytePacket.silence = true;
            audioFrameBytePacket.len = 0;
            if (audioCodecEncoder == null) {
                // Before the participant has an encoder it receives a zero-length silent packet.
                participantInterface.route("SILENCE(EncoderNotReadyYet)", audioFrameBytePacket);
            } else if (isSilence) {
                // Silence is the zero-filled tempShortArray encoded at full frame length, which is
                // why callers may pass a null inputShortArray in this case.
                audioFrameBytePacket.len = audioCodecEncoder.encodeStream(tempShortArray, 0, tempShortArray.length, audioFrameBytePacket.data, 0);
                participantInterface.route("SILENCE", audioFrameBytePacket);
            } else {
                // The sending VAD sets silence and rms on the outgoing packet before encoding; an
                // encoded result of 2 bytes or less is also marked silent.
                audioFrameBytePacket.silence = participantInterface.getSendingVadLite().isSilence(inputShortArray, 0, inputShortArray.length, audioFrameBytePacket);
                audioFrameBytePacket.len = audioCodecEncoder.encodeStream(inputShortArray, 0, inputShortArray.length, audioFrameBytePacket.data, 0);
                if (audioFrameBytePacket.len <= 2) audioFrameBytePacket.silence = true;
                participantInterface.route(preFix, audioFrameBytePacket);
            }
        }
    }

    /**
     * Expects participantList sorted so its first topN_count entries are the active speakers, as
     * run arranges; it fills inputShortFrameList slots 0 to topN_count-1 and then routes to every
     * participant in the list.
     */
    private void server_decodeUpdateInputAudioShortFameList(ArrayList<MediaParticipantInterface> participantList, int totalPSTN_participant,
                                                            AudioFrameShort[] inputShortFrameList, int topN_count) {
        MediaParticipantInterface sendFrom_participantInterface, sendTo_participantInterface;
        AudioFrameBytePacket lastDequeued_audioFrameBytePacket;
        int pstn_outside_topN;
        int pstn_in_topN = 0;

        AudioFrameBytePacket audioFrameBytePacket = AudioFrameBytePacket.getNewFrame(audioConfigurations.getFrameSizeInByte());
        // No active speaker: each participant gets one encoded silence packet.
        if (topN_count <= 0) {//all sleep frame
            for (int i = 0; i < participantList.size(); i++) {
                sendTo_participantInterface = participantList.get(i);
                routeWrapper(true, true, null, null, audioFrameBytePacket, sendTo_participantInterface);
            }
            AudioFrameBytePacket.freeFrame(audioFrameBytePacket);
            return;
        }
        // No PSTN client: each listener i gets the stored packet of every top-N speaker j other
        // than itself, undecoded; with topN 2 and 4 participants, 0 gets 1's packet, 1 gets 0's,
        // and 2 and 3 get both.
        if (totalPSTN_participant == 0) {//just route data to all client without any mix since client are WebRTC type
            for (int i = 0; i < participantList.size(); i++) {
                LoggerInterface.ServerAudioMiddleware.debug("-----------------------------");
                sendTo_participantInterface = participantList.get(i);
                for (int j = 0; j < topN_count; j++) {
                    if (i == j) continue;
                    sendFrom_participantInterface = participantList.get(j);
                    routeWrapper(false, false, null, sendFrom_participantInterface.getID(), sendFrom_participantInterface.getLastDequeuedAudioFrameBytePacket(), sendTo_participantInterface);
                }
            }
            LoggerInterface.ServerAudioMiddleware.debug("-----------------------------");
            AudioFrameBytePacket.freeFrame(audioFrameBytePacket);
            return;
        }
        // PSTN speakers were already decoded at dequeue time by converter_PSTN, so their stored
        // frame is copied into the slot; non-PSTN speakers are decoded now, straight into the
        // slot.
        for (int i = 0; i < topN_count; i++) { //decoder
            sendTo_participantInterface = participantList.get(i);
            lastDequeued_audioFrameBytePacket = sendTo_participantInterface.getLastDequeuedAudioFrameBytePacket();
            AudioFrameShort audioFrameShort = inputShortFrameList[i];
            audioFrameShort.participantID = sendTo_participantInterface.getID();
            if (sendTo_participantInterface.isPSTNclient()) {
                pstn_in_topN++;
                audioFrameShort.copy(sendTo_participantInterface.getLastDequeuedAudioFrameShort());
                audioFrameShort.isPstnClient = true;
            } else {
                audioFrameShort.len = decodeAudioFrame(sendTo_participantInterface, audioFrameShort, lastDequeued_audioFrameBytePacket);
                audioFrameShort.isPstnClient = false;
            }
        }
        // Counts PSTN clients outside the top N; the mixer is only told whether there is at least
        // one.
        pstn_outside_topN = totalPSTN_participant - pstn_in_topN;
        try {
            serverAudioRmsMixer.doServerMixing(inputShortFrameList, topN_count
                    , mixOutput_ShortList, 0, audioProcessorEngine, pstn_outside_topN > 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        //router
        for (int i = 0; i < participantList.size(); i++) {
            LoggerInterface.ServerAudioMiddleware.debug("-----------------------------");
            sendTo_participantInterface = participantList.get(i);
            if (i < topN_count) { //top N speakers: PSTN clients get their mix, others hear the other top N streams
                if (sendTo_participantInterface.isPSTNclient()) {
                    // A PSTN speaker that is the only active speaker has nobody else to hear, so
                    // it gets encoded silence instead of a mix.
                    if (i == 0 && topN_count == 1) {
                        routeWrapper(true, true, null, null, audioFrameBytePacket, sendTo_participantInterface);
                    } else {
                        // Any other PSTN speaker gets the mix buffer at its own slot index,
                        // encoded for it.
                        routeWrapper(true, false, mixOutput_ShortList[i], "mix[" + i + "]", audioFrameBytePacket, sendTo_participantInterface);
                    }
                } else {
                    // A non-PSTN speaker gets topN_count packets in slot order, with encoded
                    // silence in place of its own: in slot 1 of 3 it gets speaker 0's packet,
                    // silence, then speaker 2's packet.
                    for (int topNstreams = 0; topNstreams < topN_count; topNstreams++) {
                        if (topNstreams == i) {
                            routeWrapper(true, true, null, null, audioFrameBytePacket, sendTo_participantInterface);

                        } else {
                            sendFrom_participantInterface = participantList.get(topNstreams);
                            routeWrapper(false, false, null, sendFrom_participantInterface.getID(), sendFrom_participantInterface.getLastDequeuedAudioFrameBytePacket(), sendTo_participantInterface);
                        }
                    }
                }
            } else {//rest of the participants: PSTN clients get the sub-level mix, others get the top N streams
                if (sendTo_participantInterface.isPSTNclient()) {
                    // A PSTN listener outside the top N gets the mix buffer at index topN_count,
                    // e.g. index 2 when two speakers are active.
                    routeWrapper(true, false, mixOutput_ShortList[topN_count], "mix[" + topN_count + "]", audioFrameBytePacket, sendTo_participantInterface);
                } else {
                    // A non-PSTN listener outside the top N gets every top-N speaker's stored
                    // packet unchanged.
                    for (int topNstreams = 0; topNstreams < topN_count; topNstreams++) {
                        sendFrom_participantInterface = participantList.get(topNstreams);
                        routeWrapper(false, false, null, sendFrom_participantInterface.getID(), sendFrom_participantInterface.getLastDequeuedAudioFrameBytePacket(), sendTo_participantInterface);
                    }
                }
            }
        }
        // The shared pooled packet is freed before each of the method's three returns.
        AudioFrameBytePacket.freeFrame(audioFrameBytePacket);
        LoggerInterface.ServerAudioMiddleware.debug("-----------------------------");
    }

    // Decode a PSTN client frame so that its silence and rms values are known
    private void converter_PSTN(MediaParticipantInterface participantInterface, AudioFrameBytePacket frame) {
        // Only PSTN frames are decoded at dequeue time, before sorting, so their VAD-based silence
        // and rms are set before the comparator and the top-N check read them; the recover flag is
        // set first so a one-packet gap may be recovered.
        if (!participantInterface.isPSTNclient()) return;
        participantInterface.setRecoverLostPacket(true);
        // Taken from the pool; decodeAudioFrame stores it on the participant, and
        // clearLastDequeuedPacket frees it because the participant is PSTN.
        AudioFrameShort audioFrameShort = AudioFrameShort.getNewFrame(audioConfigurations.getFrameSizeInShort(), participantInterface.getID());
        audioFrameShort.len = decodeAudioFrame(participantInterface, audioFrameShort, frame);
    }

    /**
     * Releases what the participant holds from its previous step; called at the start of each
     * participant's turn, on every dropped frame and on the no-decoder path. Each reference is
     * nulled before freeing, so a repeated call finds null and frees nothing twice.
     */
    private void clearLastDequeuedPacket(MediaParticipantInterface participantInterface) {
        AudioFrameBytePacket audioFrameBytePacket = participantInterface.getLastDequeuedAudioFrameBytePacket();
        if (audioFrameBytePacket != null) {
            participantInterface.setLastDequeuedAudioFrameBytePacket(null);
            AudioFrameBytePacket.freeFrame(audioFrameBytePacket);
        }
        AudioFrameShort audioFrameShort = participantInterface.getLastDequeuedAudioFrameShort();
        if (audioFrameShort != null) {
            participantInterface.setLastDequeuedAudioFrameShort(null);
            // Only PSTN frames come from the pool; a non-PSTN speaker's frame is one of the mix
            // inputs, which stay in use.
            if (participantInterface.isPSTNclient()) AudioFrameShort.free(audioFrameShort);
        }
    }

    private void removeParticipantIfTimeout(MediaParticipantInterface participantInterface, long timeoutNanos, long timeoutSeconds) {
        // A participant whose last dequeue is more than timeoutNanos before this tick's start (60
        // s, i.e. 60,000,000,000 ns) is reset, disconnected and removed; a last dequeued timestamp
        // of 0 disables the check.
        if (participantInterface.getLastDequeuedSystemTimestamp() != 0 && loopStartTime - participantInterface.getLastDequeuedSystemTimestamp() > timeoutNanos) {
            LoggerInterface.ServerAudioMiddleware.debug("participantID {} timed out for no data for {} seconds, clearing queue, removing participant from map", participantInterface.getID(), timeoutSeconds);
            participantInterface.getReceivedEncodedAudioFrameQueue().reset();
            participantInterface.disconnect();
            if (mediaParticipantCollection.contains(participantInterface)) {
                mediaParticipantCollection.remove(participantInterface);
                LoggerInterface.ServerAudioMiddleware.debug("FORCEFULLY participantID {} removed from participant collection, present {}", participantInterface.getID(), mediaParticipantCollection.contains(participantInterface));
            }
            // Also dropped from this tick's list so it takes no part in sorting or routing.
            participantList.remove(participantInterface);
        }
    }

    /**
     * Each pass is one tick: size checks and self-stop, the per-participant dequeue pass, sorting
     * and top-N selection, decoding, mixing and routing, then sleeping out the rest of the frame
     * period.
     */
    @Override
    public void run() {
        int exceptionCount = 0;
        LoggerInterface.ServerAudioMiddleware.info("server audio streams processor started ...");
        running = true;
        long timeoutSeconds = 60L;
        // 60 s becomes 60,000,000,000 ns; a frame duration in milliseconds becomes nanoseconds,
        // e.g. 20 ms gives 20,000,000.
        long timeoutNanos = timeoutSeconds * 1_000_000_000L;
        int chunkTime = audioConfigurations.getFrameDuration();
        long chunkTimeNanos = chunkTime * 1_000_000L;
        int chunkSize = audioConfigurations.getSampleCountInBetween(chunkTime) * audioConfigurations.getBytesPerSample();
        int emptyTime = chunkTime;
        long emptyTimeNanos = emptyTime * 1_000_000L;
        int emptyDataSize = chunkSize;
        byte[] emptyData = new byte[emptyDataSize];
        Arrays.fill(emptyData, (byte) 0);
        // Each tick sleeps the frame period minus the time already spent: with a 20 ms frame and 3
        // ms of work it sleeps 17 ms, keeping the tick rate tied to the frame duration.
        PreciseSleeper preciseSleeper = new PreciseSleeper(chunkTimeNanos);
        // Start time of the last tick with two or more participants; it stays 0 until that first
        // happens, so neither self-stop check can fire before then.
        long lastMediaCollectionValidTime = 0;
        int count = 0;
        while (true) {
            try {
                if (!running) break;
                loopStartTime = System.nanoTime();
                loopCount++;
                clearLists();
                int currentParticipantCount = mediaParticipantCollection.size();
                // With no participants nothing is routed; the tick only sleeps out its period.
                if (currentParticipantCount == 0) {
                    LoggerInterface.ServerAudioMiddleware.debug("participant collection is empty, loop count : {}", loopCount);
                    if (lastMediaCollectionValidTime != 0 && loopStartTime - lastMediaCollectionValidTime > timeoutNanos) {
                        LoggerInterface.ServerAudioMiddleware.debug("participant collection is empty for {} seconds, self stopping the processor thread", timeoutSeconds);
                        shutDown();
                        break;
                    }
                    try {
                        preciseSleeper.preciseSleepNanos(emptyTimeNanos - (System.nanoTime() - loopStartTime));
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    count++;
                    continue;
                } else if (currentParticipantCount == 1) {
                    LoggerInterface.ServerAudioMiddleware.debug("participant collection have only 1 participant, loop count : {}", loopCount);
                    if (lastMediaCollectionValidTime != 0 && loopStartTime - lastMediaCollectionValidTime > timeoutNanos) {
                        LoggerInterface.ServerAudioMiddleware.debug("participant collection have 1 participant for {} seconds, self stopping the processor thread", timeoutSeconds);
                        shutDown();
                        break;
                    }
                } else {
                    // Two or more participants keep the self-stop timer reset.
                    lastMediaCollectionValidTime = loopStartTime;
                }
                int pstnParticipant_count = 0;
                AudioFrameBytePacket frame;
                // Per participant, in order: release last tick's frame, skip check, dequeue,
                // record, decode if PSTN, then trim the queue down toward its jitter size.
                for (MediaParticipantInterface participantInterface : mediaParticipantCollection) {
                    participantList.add(participantInterface);
                    if (participantInterface.isPSTNclient()) {
                        pstnParticipant_count++;
                    }
                    // Runs before the skip check so that a skipped participant ends the tick with
                    // a null last dequeued packet, which the top-N check and routing both read.
                    clearLastDequeuedPacket(participantInterface);
                    if (isParticipantSkippable(participantInterface)) {
                        LoggerInterface.ServerAudioMiddleware.debug("participantID {} skippable", participantInterface.getID());
                        removeParticipantIfTimeout(participantInterface, timeoutNanos, timeoutSeconds);
                        continue;
                    }
                    LinkedPriorityQueue participantReceivedQueue = participantInterface.getReceivedEncodedAudioFrameQueue();
                    frame = (AudioFrameBytePacket) participantReceivedQueue.dequeue();
                    if (frame == null) {
                        LoggerInterface.ServerAudioMiddleware.debug("participantID {} dequeued null (queue=empty || queue.waiting=true)", participantInterface.getID());
                        removeParticipantIfTimeout(participantInterface, timeoutNanos, timeoutSeconds);
                        continue;
                    } else {//update the last dequeued frame
                        // Recording the tick start here restarts this participant's timeout clock.
                        participantInterface.setLastDequeuedSystemTimestamp(loopStartTime);
                        participantInterface.setLastDequeuedAudioFrameBytePacket(frame);
                        participantInterface.setLastDequeuedAudioTimestamp(frame.timestamp);
                    }
                    if (participantInterface.isPSTNclient()) {
                        converter_PSTN(participantInterface, frame);
                        // converter_PSTN can change the stored packet: recovery swaps in the
                        // lost-sequence packet and re-queues the dequeued one, and a missing
                        // decoder leaves null, so frame is read back.
                        frame = participantInterface.getLastDequeuedAudioFrameBytePacket();
                        if (frame == null) {
                            clearLastDequeuedPacket(participantInterface);
                            continue;
                        }
                    }
                    //not null, its time to check the jitter buffer size condition, for the data loss
                    participantInterface.setRecoverLostPacket(true);//only recover lost packet once
                    // Drop silence frames while the queue is larger than the jitter buffer
                    while (participantReceivedQueue.getSize() > participantReceivedQueue.getJitter()) {
                        // Only a silent frame not flagged by the retransmission check is dropped;
                        // each drop frees it and takes the next. With jitter 3 and 5 queued after
                        // the first dequeue, a silent current frame is dropped and the next
                        // dequeued (4 left); if that is also silent it is dropped too (3 left),
                        // and the loop ends.
                        if (frame.silence && !participantInterface.getRetransmissionCheck(frame.sequenceNumber)) {//discard the silence frame
                            LoggerInterface.ServerAudioMiddleware.debug("client {} dropped current silence seq {}, queue size > jitter size ({}>{}) , queue {}"
                                    , participantInterface.getID(), frame.sequenceNumber, participantReceivedQueue.getSize(), participantReceivedQueue.getJitter(), participantReceivedQueue);
                            // The dropped frame is the participant's last dequeued packet: it is
                            // freed there, once, with a PSTN frame's decoded samples.
                            clearLastDequeuedPacket(participantInterface);
                            frame = (AudioFrameBytePacket) participantReceivedQueue.dequeue();
                            if (frame != null) {
                                participantInterface.setLastDequeuedSystemTimestamp(loopStartTime);
                                participantInterface.setLastDequeuedAudioFrameBytePacket(frame);
                                if (!participantInterface.isPSTNclient()) {
                                    // The drop leaves a sequence gap on purpose, so the flag is
                                    // cleared to keep the later non-PSTN decode in routing from
                                    // treating it as a lost packet.
                                    participantInterface.setRecoverLostPacket(false);
                                    continue;
                                }
                                // A PSTN replacement is decoded at once, like the first frame; if
                                // decoding leaves no stored packet it is cleared and the
                                // participant gets nothing this tick.
                                converter_PSTN(participantInterface, frame);
                                frame = participantInterface.getLastDequeuedAudioFrameBytePacket();
                                if (frame != null) {
                                    participantInterface.setRecoverLostPacket(false);
                                    continue;
                                }
                                clearLastDequeuedPacket(participantInterface);
                            } else {
                                clearLastDequeuedPacket(participantInterface);
                            }
                            // Reached only when no replacement frame is left, so frame is null
                            // here and the check below skips the participant.
                            break;
                        }
                        if (!participantInterface.isPSTNclient() && ((AudioFrameBytePacket) participantReceivedQueue.getFirstElement()).silence) {
                            // a silent next frame does not drop the current frame
                        }
                        // A non-silent frame, or one flagged by the retransmission check, is kept
                        // even while the queue is longer than the jitter size.
                        break;
                    }
                    if (frame == null) {
                        LoggerInterface.ServerAudioMiddleware.debug("client {} dropped silence, then dequeued empty", participantInterface.getID());
                        continue;
                    }
                    // The drop loop stores each frame it dequeues as the last dequeued packet, so
                    // the final one is already stored.
                }
                // sorting decides which participants form the top N
                participantList.sort(audioFrameComparator);
                // At most topN_count_max entries are considered, and fewer when fewer participants
                // were listed.
                int mixerListSize = Math.max(Math.min(topN_count_max, participantList.size()), 0);
                int tempSize = 0;
                // Counts leading sorted entries with an active frame, stopping at the first null
                // packet, silent frame or rms of 0 or less: with five participants where the first
                // two are active and the third is silent, topN is 2 even if a later entry is
                // active.
                for (tempSize = 0; tempSize < mixerListSize; tempSize++) {
                    AudioFrameBytePacket audioFrameBytePacket = participantList.get(tempSize).getLastDequeuedAudioFrameBytePacket();
                    if (audioFrameBytePacket == null || audioFrameBytePacket.silence || audioFrameBytePacket.rms <= 0) {
                        break;
                    }
                }
                mixerListSize = tempSize;
                LoggerInterface.ServerAudioMiddleware.debug("---------------------------------------");
                int i = 1;
                // Debug dump of every listed participant in sorted order, with a separator after
                // the last top-N entry.
                for (MediaParticipantInterface participantInterface : participantList) {
                    AudioFrameBytePacket audioFrameBytePacket = participantInterface.getLastDequeuedAudioFrameBytePacket();
                    LoggerInterface.ServerAudioMiddleware.debug("{}) ID {}  rms {}  silence {}  pstn {} {} {} {} curSeq {} {} size {}  muted {} lastDequeuedTS {} loopStartTS {}"
                            , i, participantInterface.getID(), audioFrameBytePacket != null ? audioFrameBytePacket.rms : 0, audioFrameBytePacket != null ? audioFrameBytePacket.silence : true, participantInterface.isPSTNclient(), participantInterface.getAudioCodecEncoder() != null ? participantInterface.getAudioCodecEncoder().getAudioCodecType().getAudioCodecName() : null, participantInterface.getAudioCodecDecoder() != null ? participantInterface.getAudioCodecDecoder().getAudioCodecType().getAudioCodecName() : null, audioFrameBytePacket == null ? "(skippable)" : "", participantInterface.isPSTNclient() ? participantInterface.getLastPlayedAudioSequence() : (audioFrameBytePacket != null ? participantInterface.getLastDequeuedAudioFrameBytePacket().sequenceNumber : -1), (participantInterface).getReceivedEncodedAudioFrameQueue(), (participantInterface).getReceivedEncodedAudioFrameQueue().getSize(), (participantInterface).getMuted(), participantInterface.getLastDequeuedSystemTimestamp(), loopStartTime);
                    if (i == mixerListSize)
                        LoggerInterface.ServerAudioMiddleware.debug("---------------------------------------");
                    i = i + 1;
                }
                LoggerInterface.ServerAudioMiddleware.debug("---------------------------------------");
                LoggerInterface.ServerAudioMiddleware.debug("total : {} topN : {}\n", participantList.size(), mixerListSize);
                // The sorted list, PSTN count, reusable decode slots and active-speaker count
                // drive decoding, mixing and routing for this tick.
                server_decodeUpdateInputAudioShortFameList(participantList, pstnParticipant_count, mixInput_audioFrameShortList, mixerListSize);
                LoggerInterface.ServerAudioMiddleware.debug("routing done, loop count : {}\n\n", loopCount);
                count++;
                LoggerInterface.ServerAudioMiddleware.debug("---------------------------- serverside participants iteration done {} -------------------------------", count);
                try {
                    // Sleeps the rest of the frame period measured from loopStartTime.
                    preciseSleeper.preciseSleepNanos(chunkTimeNanos - (System.nanoTime() - loopStartTime));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                exceptionCount++;
                LoggerInterface.ServerAudioMiddleware.error("Exception : {} \n {}", e.getMessage(), e);
                if (exceptionCount > 1000) {
                    try {
                        LoggerInterface.ServerAudioMiddleware.error("!! self shutting down for exception count exceeding limit " + 1000 + " in this session !!");
                        shutDown();
                    } catch (IOException ex) {
                        LoggerInterface.ServerAudioMiddleware.error("IOException while trying self shutting down after error : {}", ex.getMessage());
                        throw new RuntimeException(ex);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the running flag and interrupts the thread; the loop exits at its next check. An
     * interrupt during the sleep comes back as a RuntimeException that the catch counts before
     * that check. run also calls this to stop itself.
     */
    public void shutDown() throws IOException {
        running = false;
        interrupt();
        LoggerInterface.ServerAudioMiddleware.info("{} Server Stream processor stopped ... loopCount : {}", getName(), loopCount);
    }
}
