/*
 * Runs a mixing thread that wakes once per frame period. Each tick it takes one encoded frame from
 * each eligible participant's receive queue and ranks the candidates with AudioFrameComparator. It
 * decodes at most five of them into reused short buffers, mixes those with ClientAudioRmsMixer,
 * optionally filters the result and offers it to the shared output queue. When no participant
 * exists or none yields a frame, a frame filled from a zeroed buffer is offered instead, so the
 * output keeps its pace. Each participant's last dequeued packet and last played sequence carry
 * state from the queue-draining loop to the decode step.
 */
package com.solnetro.audio.middleware.client.mixAndServePlayableData;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.middleware.client.ClientAudioMiddlewareConfiguration;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.AudioFrameComparator;
import com.solnetro.audio.util.PreciseSleeper;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.sequence.SequenceUtils;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientAudioStreamsProcessor extends Thread {
    private volatile boolean running = false;
    private long startTime, endTime;
    private final ClientAudioRmsMixer clientAudioRmsMixer ;
    private final byte[]mixedByteBuffer;
    private int lenMixed;
    public AudioFrameComparator audioFrameComparator ;
    /**
     * Upper bound on participants mixed per tick; the constructor preallocates this many short
     * frames, and the mixer only sees the first min(topN_count, candidates) of them.
     */
    private final int topN_count = 5;
    private final AudioConfigurations audioConfigurations;
    private final String currentParticipantID;
    private final boolean debugMode;
    private Collection<MediaParticipantInterface> mediaParticipantCollection;
    private ArrayList<MediaParticipantInterface> participantList = new ArrayList<>();
    /**
     * Reused decode targets, one per mixer slot; slot i holds the decoded audio of the i-th ranked
     * participant for the current tick only.
     */
    private ArrayList<AudioFrameShort> mixInput_audioFrameShortList = new ArrayList<>();
    private LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue;
    private AudioProcessorEngine audioProcessorEngine;
    private DominantSpeakerHandler dominantSpeakerHandler;

    public ClientAudioStreamsProcessor(ClientAudioMiddlewareConfiguration clientAudioMiddlewareConfiguration,
                                       Collection<MediaParticipantInterface> mediaParticipantCollection,
                                       LinkedBlockingQueue<AudioFrameBytePacket > mixedAudioPacketQueue,
                                       AudioProcessorEngine audioProcessorEngine){
        this.mediaParticipantCollection = mediaParticipantCollection;
        this.audioConfigurations = clientAudioMiddlewareConfiguration.getAudioConfigurations();
        this.currentParticipantID = clientAudioMiddlewareConfiguration.getCurrentParticipantID();
        this.debugMode = clientAudioMiddlewareConfiguration.isDebugMode();
        this.clientAudioRmsMixer = new ClientAudioRmsMixer(audioConfigurations.getFrameSizeInShort()) ;
        this.mixedByteBuffer = new byte[audioConfigurations.getFrameSizeInByte()] ;
        this.audioFrameComparator = new AudioFrameComparator();
        this.mixedAudioPacketQueue = mixedAudioPacketQueue;
        this.audioProcessorEngine = audioProcessorEngine ;
        this.dominantSpeakerHandler = new DominantSpeakerHandler();
        for(int i_mI = 0;i_mI<topN_count;i_mI++){
            mixInput_audioFrameShortList.add(AudioFrameShort.getNewFrame(audioConfigurations.getFrameSizeInShort()));
        }
    }

    public AudioProcessorEngine getAudioFilters() {
        return audioProcessorEngine;
    }

    private void clearLists(){
        participantList.clear();
    }

    /**
     * Writes decoded samples as bytes to the participant's output stream when one is set; a pooled
     * byte packet carries the converted data and goes back to the pool after the write.
     */
    private void writeFileForParticipant(MediaParticipantInterface participantInterface,AudioFrameShort shortFrame){
        if(participantInterface.getFos() != null) {//saving algo for each Participants:
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(audioConfigurations.getFrameSizeInByte());
            frame.len = ShortArrayUtil.convertShortToByte(shortFrame.data,0,shortFrame.len, frame.data,0);
            try {
                participantInterface.getFos().write(frame.data, 0, frame.len);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            AudioFrameBytePacket.freeFrame(frame);
        }
    }

    /**
     * Decides whether a participant contributes nothing this tick. The local participant is
     * skipped unless debug mode is on, and in debug mode none of the queue checks below run for
     * it. For others, an empty queue is marked as waiting and skipped. A muted participant has its
     * queue reset and its last played sequence set to -1. A pending retransmission for the last
     * played sequence, or a queue still marked waiting, also skips the participant.
     */
    private boolean isParticipantSkippable(MediaParticipantInterface participantInterface){
        if(mediaParticipantCollection.isEmpty()){
            return true ;
        }
        else if(participantInterface.getID().equals(currentParticipantID)){
            if(!debugMode){
                return true ;
            }
        }
        else{
            if(participantInterface.getReceivedEncodedAudioFrameQueue().isEmpty()) {
                participantInterface.getReceivedEncodedAudioFrameQueue().setWaiting(true);
                LoggerInterface.ParticipantAudio.debug("Setting isWaiting: {} due to queue size: {} for: {}",participantInterface.getReceivedEncodedAudioFrameQueue().isWaiting(),participantInterface.getReceivedEncodedAudioFrameQueue().getSize(),participantInterface.getDisplayName());
                return true; }
            else if(participantInterface.getMuted()){
                LoggerInterface.ParticipantAudio.debug("ignoring muted frame for: {} last played: {} q_size: {} queue: {} last played: {}",participantInterface.getDisplayName(),participantInterface.getLastPlayedAudioSequence(),participantInterface.getReceivedEncodedAudioFrameQueue().getSize(),participantInterface.getReceivedEncodedAudioFrameQueue(),participantInterface.getLastPlayedAudioSequence());
                participantInterface.getReceivedEncodedAudioFrameQueue().reset();
                // Setting -1 makes the lost-packet distance check in decodeAudioFrame measure from
                // -1 instead of from the sequence played before the mute.
                participantInterface.setLastPlayedAudioSequence(-1);
                LoggerInterface.ParticipantAudio.debug("ignoring muted frame for: {} last played: {} queue: {} last played: {}",participantInterface.getDisplayName(),participantInterface.getLastPlayedAudioSequence(),participantInterface.getReceivedEncodedAudioFrameQueue().getSize(),participantInterface.getLastPlayedAudioSequence());
                return true;
            }
            else if(participantInterface.getRetransmissionCheck(participantInterface.getLastPlayedAudioSequence()) || participantInterface.getReceivedEncodedAudioFrameQueue().isWaiting()) {
                LoggerInterface.ParticipantAudio.debug("ignoring due to waiting for retransmit: {} OR isWaiting: {} for: {} last played: {}", participantInterface.getRetransmissionCheck(participantInterface.getLastPlayedAudioSequence()),participantInterface.getReceivedEncodedAudioFrameQueue().isWaiting(),participantInterface.getDisplayName(),participantInterface.getLastPlayedAudioSequence());
                return true;
            }
        }
        return false ;
    }

    /**
     * Decodes one dequeued packet into shortFrame and returns the sample length. If the encoder is
     * Opus, recovery is allowed and the packet is at distance 2 from the last played sequence, one
     * sequence is treated as lost. It is rebuilt with decodeLostPacket, the packet is put back in
     * the queue, and the last played sequence becomes the one just before the packet. Otherwise
     * the packet is decoded normally, becomes the last played sequence and returns to the pool.
     */
    private int decodeAudioFrame(MediaParticipantInterface participantInterface, AudioFrameShort shortFrame, AudioFrameBytePacket frame){
        if(participantInterface.getAudioCodecEncoder().getAudioCodecType().getAudioCodecName().equals("OpusEncoder") && participantInterface.isRecoverLostPacket() && SequenceUtils.distance(participantInterface.getLastPlayedAudioSequence(),frame.sequenceNumber)==2){
            shortFrame.len = participantInterface.getAudioCodecDecoder().decodeLostPacket(frame.data,0,frame.len,shortFrame.data,0);
            shortFrame.rmsEnergy = frame.rms ;
            shortFrame.isSilence = frame.silence ;
            // Not freed here, because the packet is back in the queue and will be dequeued again.
            participantInterface.getReceivedEncodedAudioFrameQueue().enqueue(frame);
            // With last played set to the packet's predecessor, the re-enqueued packet no longer
            // meets the distance-2 test when it comes back, so it takes the normal decode path.
            participantInterface.setLastPlayedAudioSequence(SequenceUtils.previousSequence(frame.sequenceNumber));
            LoggerInterface.ParticipantAudio.warn("Recovered lost packet for participant: "+participantInterface.getID()+" sequence number: "+participantInterface.getLastPlayedAudioSequence()+" len: "+shortFrame.len+" queue: "+participantInterface.getReceivedEncodedAudioFrameQueue().getSize()+" silence: "+frame.silence);
        }
        else{
            //we will send the frame directly for decoding :
            shortFrame.len = participantInterface.getAudioCodecDecoder().decodeStream(frame.data,0,frame.len,shortFrame.data,0) ;
            shortFrame.isSilence = frame.silence ;
            shortFrame.rmsEnergy = frame.rms ;
            participantInterface.setLastPlayedAudioSequence(frame.sequenceNumber);
            LoggerInterface.ParticipantAudio.debug("adding to merge list for m_id: {} name: {} seq: {} frame: {}",participantInterface.getMediaID(),participantInterface.getDisplayName(),frame.sequenceNumber,frame);
            LoggerInterface.ParticipantAudio.debug("Mixing for participant: "+participantInterface.getDisplayName()+" sequence number: "+frame.sequenceNumber+" len: "+frame.len+" queue: "+participantInterface.getReceivedEncodedAudioFrameQueue().getSize()+" silence: "+frame.silence);
            AudioFrameBytePacket.freeFrame(frame);
        }
        return shortFrame.len ;
    }

    /**
     * Returns the ID recorded on the latest mixing tick; the handler's synchronized methods let
     * other threads read it while the mixer runs.
     */
    public String getDominantSpeaker() {
        return dominantSpeakerHandler.getDominantSpeaker();
    }

    /**
     * Decodes the first topN_count ranked participants into matching slots of shortFrameList,
     * writes each to its file, and tags each slot with RMS, silence flag and participant ID for
     * the mixer. The parameter shadows the field and receives the clamped mixer size, so
     * participantList must hold at least that many entries.
     */
    private void client_decodeUpdateInputAudioShortFameList(ArrayList<MediaParticipantInterface>participantList, ArrayList<AudioFrameShort>shortFrameList, int topN_count){
        for(int i_pL = 0;i_pL<topN_count;i_pL++) {
            MediaParticipantInterface participantInterface = participantList.get(i_pL);
            AudioFrameBytePacket audioFrameBytePacket = participantInterface.getLastDequeuedAudioFrameBytePacket();
            AudioFrameShort audioFrameShort = shortFrameList.get(i_pL) ;
            audioFrameShort.len = decodeAudioFrame(participantInterface,audioFrameShort, audioFrameBytePacket);
            writeFileForParticipant(participantInterface,audioFrameShort);
            audioFrameShort.rmsEnergy = audioFrameBytePacket.rms ;
            audioFrameShort.isSilence = audioFrameBytePacket.silence ;
            audioFrameShort.participantID = participantInterface.getID() ;
        }
    }

    @Override
    public void run() {
        running = true;
        int chunkTime = audioConfigurations.getFrameDuration();
        long chunkTimeNanos = chunkTime * 1_000_000L;
        // A tick lasts one frame duration in ms; chunkSize is the sample count for that duration
        // times bytes per sample, e.g. 960 samples at 2 bytes give a 1920-byte output frame.
        int chunkSize = audioConfigurations.getSampleCountInBetween(chunkTime) * audioConfigurations.getBytesPerSample();

        // used when there is empty participant list
        int emptyTime = chunkTime;
        long emptyTimeNanos = emptyTime * 1_000_000;
        int emptyDataSize = chunkSize;
        byte[] emptyData = new byte[emptyDataSize];
        Arrays.fill(emptyData, (byte) 0);

        // Every branch passes only the time left in the tick, e.g. a 20 ms tick whose work took 3
        // ms sleeps 17,000,000 ns.
        PreciseSleeper preciseSleeper = new PreciseSleeper(chunkTimeNanos);

        while (running) {
            startTime = System.nanoTime();
            clearLists();

            // A new pooled packet each tick, since each one is handed to the output queue.
            AudioFrameBytePacket returnFrame = AudioFrameBytePacket.getNewFrame(chunkSize);

            // With no participants at all, silence is still offered once per tick, so the output
            // rate matches the mixing case.
            if (mediaParticipantCollection.isEmpty()) {
                try {
                    System.arraycopy(emptyData, 0, returnFrame.data, 0, returnFrame.len);
                    mixedAudioPacketQueue.offer(returnFrame);

                    long elapsed = System.nanoTime() - startTime;
                    preciseSleeper.preciseSleepNanos(emptyTimeNanos - elapsed);
                } catch (InterruptedException e) {
                    // An interruption during the sleep, such as the one shutDown sends, ends the
                    // thread through this unchecked exception.
                    throw new RuntimeException(e);
                }
                continue;
            }

            for (MediaParticipantInterface participantInterface : mediaParticipantCollection) {
                if (isParticipantSkippable(participantInterface)) {
                    continue;
                }

                AudioFrameBytePacket frame = (AudioFrameBytePacket) participantInterface.getReceivedEncodedAudioFrameQueue().dequeue();
                // Lost-packet recovery stays allowed only while the frame is the first one taken
                // from the queue this tick.
                participantInterface.setRecoverLostPacket(true);

                // While the queue holds more frames than its jitter allowance, silent frames with
                // no pending retransmission are dropped to catch up; e.g. with jitter 3 and 6
                // queued, dropping stops once at most 3 remain or a non-silent frame appears.
                // Recovery is then switched off, because the sequence gap comes from this drop and
                // not from a loss.
                while (participantInterface.getReceivedEncodedAudioFrameQueue().getSize() > participantInterface.getReceivedEncodedAudioFrameQueue().getJitter() &&
                        frame.silence && !participantInterface.getRetransmissionCheck(frame.sequenceNumber)) {
                    LoggerInterface.ParticipantAudio.debug("Ignoring silent packet from: " + participantInterface + " sequence number: " + frame.sequenceNumber + " queue: " + participantInterface.getReceivedEncodedAudioFrameQueue().getSize());
                    AudioFrameBytePacket.freeFrame(frame);
                    frame = (AudioFrameBytePacket) participantInterface.getReceivedEncodedAudioFrameQueue().dequeue();
                    participantInterface.setRecoverLostPacket(false);
                }

                if (frame == null) {
                    continue;
                }

                // The packet is parked on the participant so the decode step after ranking can
                // fetch it; its timestamp is kept with it.
                participantInterface.setLastDequeuedAudioFrameBytePacket(frame);
                participantInterface.setLastDequeuedAudioTimestamp(frame.timestamp);
                participantList.add(participantInterface);
            }

            if (participantList.isEmpty()) {
                try {
                    System.arraycopy(emptyData, 0, returnFrame.data, 0, returnFrame.len);
                    mixedAudioPacketQueue.offer(returnFrame);

                    long elapsed = System.nanoTime() - startTime;
                    preciseSleeper.preciseSleepNanos(emptyTimeNanos - elapsed);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                continue;
            } else {
                // The ranking picks the dominant speaker (the first entry) and which participants
                // fill the mixer slots; those beyond the fifth are left out of this tick's mix.
                participantList.sort(audioFrameComparator);
                int mixerListSize = Math.min(topN_count, participantList.size());
                String dominantSpeaker = participantList.get(0).getID();
                dominantSpeakerHandler.updateDominantSpeaker(dominantSpeaker);

                client_decodeUpdateInputAudioShortFameList(participantList,mixInput_audioFrameShortList,mixerListSize);

                // Only the frames decoded this tick are mixed. The mixer's return value becomes the
                // output length.
                returnFrame.len = clientAudioRmsMixer.doClientMixing(new ArrayList<>(mixInput_audioFrameShortList.subList(0, mixerListSize)), returnFrame.data, 0);

                try {
                    // Filtering is optional and runs in place on the mixed bytes before they are
                    // queued.
                    if (audioProcessorEngine != null) {
                        audioProcessorEngine.applyAudioFilterTo_audioBytes(returnFrame.data, 0, returnFrame.len);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                mixedAudioPacketQueue.offer(returnFrame);

                try {
                    long elapsed = System.nanoTime() - startTime;
                    preciseSleeper.preciseSleepNanos(chunkTimeNanos - elapsed);
                    endTime = System.nanoTime();
                }
                catch (InterruptedException e){
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void shutDown() throws IOException {
        LoggerInterface.AudioConfig.debug("{} inside shutdown method",this.getName());
        running = false ;
        // The interrupt wakes the thread from its sleep so it can see running is false. The queue
        // is cleared and dropped only once the thread has ended, as it offers to it until then.
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees it, and the queue cleanup
            // below still runs.
            Thread.currentThread().interrupt();
        }
        mixedAudioPacketQueue.clear();
        mixedAudioPacketQueue = null ;
        LoggerInterface.AudioConfig.warn("{} stopped successfully",this.getName());
    }

}
