/*
 * Runs a worker thread that rebuilds each recorded frame from chunk metadata, filters it, drops it
 * if its first chunk was muted, and encodes the rest. For each frame taken from recordedDataQueue,
 * it takes RecordedDataState entries from recordedDataStateQueue until one marks the frame
 * complete, and copies and filters one chunk per entry into a shared scratch buffer at that
 * entry's offset. Kept frames get the filtered bytes copied back, go through voice detection and
 * the encoder in place, and move on to processedDataQueue. Frames and state entries must arrive in
 * matching order. Shutdown interrupts the thread and waits for it before it clears the queues and
 * releases the filter and encoder.
 */
package com.solnetro.audio.middleware.client.recordedDataProcessing;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.util.SimpleByteArrayPrinter;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordedDataProcessAndEncodeThread extends Thread {

    /**
     * Cleared by shutdown, but only checked between frames, so a thread blocked in take is stopped
     * by the interrupt instead.
     */
    boolean running = false;

    LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue;
    LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue;

    LinkedBlockingQueue<AudioFrameBytePacket> processedDataQueue;

    int chunkLen;
    int frameByteLen;
    int frameDuration;
    int breaking_offset;
    /**
     * Current metadata entry, set and returned to the pool only inside run.
     */
    RecordedDataState recordedDataState;

    private AudioProcessorEngine audioFilter;

    private final short[] encodeShortBuffer;
    private final byte[] tempByteBuffer;

    private VadLite vadLite;

    private AudioCodecInterface audioEncoder;

    public RecordedDataProcessAndEncodeThread(AudioConfigurations audioConfigurations,
                                              LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue,
                                              LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue,
                                              LinkedBlockingQueue<AudioFrameBytePacket> processedDataQueue,
                                              AudioProcessorEngine audioProcessorEngine,
                                              AudioCodecInterface audioCodecInterface) {

        this.recordedDataQueue = recordedDataQueue;
        this.recordedDataStateQueue = recordedDataStateQueue;
        this.processedDataQueue = processedDataQueue;
        // Bytes in one chunk: sample rate times bytes per sample over 100, for example 16000 * 2 /
        // 100 = 320.
        this.chunkLen = (audioConfigurations.getSampleRate()*audioConfigurations.getBytesPerSample())/100;
        this.frameByteLen = audioConfigurations.getFrameSizeInByte();
        this.frameDuration = audioConfigurations.getFrameDuration();

        // For example, a 960-byte frame with 320-byte chunks gives 640, the start of the final
        // chunk-sized span of a frame.
        this.breaking_offset = frameByteLen - chunkLen;

        this.audioFilter = audioProcessorEngine;

        // Rounded up so an odd byte length still fits, for example 961 bytes gives 481 shorts.
        this.encodeShortBuffer = new short[(frameByteLen+1)/2];
        // Scratch copy of one frame, reused for every frame; each chunk writes only its own offset
        // range.
        this.tempByteBuffer = new byte[frameByteLen];

        this.audioEncoder = audioCodecInterface;
        this.vadLite = new VadLite();

    }

    /**
     * Returns null once shutdown has run.
     */
    public AudioProcessorEngine getAudioFilter(){
        return audioFilter;
    }

    @Override
    public void run() {
        running = true;
        while (running){
            try {

                // Reset for each frame; only the first chunk's mute flag decides whether the frame
                // is kept.
                boolean firstChunk = true, firstChunkUnmuteStatus = false;
                // Blocks until a frame arrives; an interrupt here lands in the outer catch and
                // ends the thread.
                AudioFrameBytePacket audioFrameBytePacket = recordedDataQueue.take();
                LoggerInterface.Test.debug("AudioFrame taken {} frame queue size : {}", audioFrameBytePacket, recordedDataQueue.size());
                LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(audioFrameBytePacket.data, 0, audioFrameBytePacket.offset, 1, 960));
                recordedDataLoop:
                while (true){
                    try {
                        // Each entry describes one chunk of the current frame, and a frame's
                        // entries must follow in order, ending with one marked complete.
                        recordedDataState = recordedDataStateQueue.take();
                        LoggerInterface.Test.debug("FrameMetaData Taken {}, state queue size : {}", recordedDataState, recordedDataStateQueue.size());

                        // The chunk keeps its offset in the scratch buffer, so offset plus
                        // chunkLen must not exceed frameByteLen; for example, offset 320 with
                        // 320-byte chunks fills bytes 320 to 639.
                        System.arraycopy(audioFrameBytePacket.data,audioFrameBytePacket.offset + recordedDataState.getOffset(), tempByteBuffer, recordedDataState.getOffset(), chunkLen);
                        // Filtered in place in the scratch buffer, using this chunk's echo-cancel
                        // delay.
                        audioFilter.applyAudioFilterTo_audioBytes(tempByteBuffer,recordedDataState.getOffset(),chunkLen,recordedDataState.getEchoCancelDelay());

                        if (firstChunk){
                            firstChunk = false;
                            firstChunkUnmuteStatus = !recordedDataState.isMuted();
                        }

                        // Every entry goes back to the pool on both branches and is not read again
                        // after that.
                        if (recordedDataState.isFrameCompleted()) {
                            RecordedDataState.freeRecordedData(recordedDataState);
                            break recordedDataLoop;
                        }
                        RecordedDataState.freeRecordedData(recordedDataState);
                    }
                    catch (IOException e) {
                        // An IOException from the filter escapes run unchecked and ends the
                        // thread.
                        throw new RuntimeException(e);
                    }
                    catch (InterruptedException e) {
                        // An interrupt while waiting for a state, as shutdown sends, is logged and
                        // ends the thread like one while waiting for a frame.
                        LoggerInterface.AudioConfig.debug("Interrupted recorded data chunk queue");
                        throw e;
                    }
                }

                // A frame whose first chunk was muted goes back to the frame pool and never
                // reaches processedDataQueue.
                if (!firstChunkUnmuteStatus){
                    AudioFrameBytePacket.freeFrame(audioFrameBytePacket);
                    continue;
                }

                // The scratch buffer mirrors the frame layout from index 0, so the whole frame is
                // copied back over the raw bytes at the packet's offset.
                System.arraycopy(tempByteBuffer, 0, audioFrameBytePacket.data, audioFrameBytePacket.offset, frameByteLen);
                audioFrameBytePacket.len = frameByteLen;
                encodeFrame(audioFrameBytePacket);
                LoggerInterface.Test.debug("seq {} AudioFrameBytePacket (encode done) offset : {}, len : {}, byteLen : {}\n", audioFrameBytePacket.sequenceNumber, audioFrameBytePacket.offset, audioFrameBytePacket.len, audioFrameBytePacket.data.length);
                LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(audioFrameBytePacket.data,0,audioFrameBytePacket.offset,1,960));
                LoggerInterface.Test.debug(SimpleByteArrayPrinter.printHexArray(audioFrameBytePacket.data,audioFrameBytePacket.offset, audioFrameBytePacket.len,1,960));
                // Ownership of the packet passes here to whoever consumes processedDataQueue.
                processedDataQueue.offer(audioFrameBytePacket);
            } catch (InterruptedException e) {
                // An interrupt while waiting for a frame, as shutdown sends, ends the thread.
                return;
            }
        }
    }

    private void encodeFrame(AudioFrameBytePacket audioFrameBytePacket) {
        // The PCM is read into the short buffer first because the encoder writes its output over
        // the same bytes of the packet.
        int shortLen = ShortArrayUtil.convertByteToShort(audioFrameBytePacket.data,audioFrameBytePacket.offset,audioFrameBytePacket.len,encodeShortBuffer,0);
        audioFrameBytePacket.silence = vadLite.isSilence(encodeShortBuffer,0,shortLen,audioFrameBytePacket);
        // len becomes the encoded byte count the encoder returns, replacing the PCM length.
        audioFrameBytePacket.len = audioEncoder.encodeStream(encodeShortBuffer,0,shortLen,audioFrameBytePacket.data,audioFrameBytePacket.offset);
    }


    /**
     * Waits for the thread to end, then empties all three queues and releases the filter and
     * encoder. Both fields are nulled, so a repeat call skips their release.
     */
    public void shutdown() throws IOException {
        LoggerInterface.AudioConfig.debug("Inside RecorderDataProcessAndEncode shutdown method");
        // Clearing the flag alone would not wake a thread blocked in take, so the interrupt
        // follows.
        running = false;
        this.interrupt();
        try {
            // Joining first means the worker can no longer add to processedDataQueue or use the
            // filter and encoder once they are cleared and released.
            this.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt status; cleanup then goes on without waiting
            // further.
            Thread.currentThread().interrupt();
        }
        recordedDataQueue.clear();
        recordedDataStateQueue.clear();
        processedDataQueue.clear();
        if (audioFilter!= null){
            audioFilter.clearAudioFilters();
            audioFilter = null;
        }
        if (audioEncoder!= null){
            audioEncoder.close();
            audioEncoder =null;
        }
        LoggerInterface.AudioConfig.debug("RecorderDataProcessAndEncode stopped successfully");
    }
}
