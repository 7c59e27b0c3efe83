/*
 * Sets up and controls client audio as two paths: a recorder path built from the recorded-data
 * queues, an AudioProcessorEngine and a codec, and a player path built from the participant
 * collection and a mixed-packet queue. Each path must be set with its setAudio...Middleware method
 * before it is started. start and shutdown drive both paths. Stopping a path clears its reference,
 * so the path has to be set again before it can run again.
 */
package com.solnetro.audio.middleware.client;

import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.middleware.client.mixAndServePlayableData.ClientAudioStreamsProcessor;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataProcessAndEncodeThread;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.utils.configuration.OSDetector;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientAudioMiddleware {
    private ClientAudioMiddlewareConfiguration recorder_audio_middleware_configuration;
    private ClientAudioMiddlewareConfiguration player_audio_middleware_configuration;

    private RecordedDataProcessAndEncodeThread recordedDataProcessAndEncodeThread = null;
    private ClientAudioStreamsProcessor clientAudioStreamsProcessor = null;

    /**
     * The OS goes into a static field of ClientAudioMiddlewareConfiguration, so it applies to
     * every configuration, not only the ones this middleware holds.
     */
    public ClientAudioMiddleware(OSDetector.OsType currentOS) {
        ClientAudioMiddlewareConfiguration.setCurrentOS(currentOS);
    }

    public void setOS(OSDetector.OsType currentOS) {
        ClientAudioMiddlewareConfiguration.setCurrentOS(currentOS);
    }

    /**
     * Keeps the configuration and builds, but does not start, the recorder thread from its
     * AudioConfigurations. A thread built by an earlier call loses its reference here, so stop it
     * with stopRecorderMiddleware first.
     */
    public void setAudioRecorderMiddleware(ClientAudioMiddlewareConfiguration clientAudioMiddlewareConfiguration_input,
            LinkedBlockingQueue<AudioFrameBytePacket> recordedDataQueue,
            LinkedBlockingQueue<RecordedDataState> recordedDataStateQueue,
            LinkedBlockingQueue<AudioFrameBytePacket> recordedProcessedDataQueue,
            AudioProcessorEngine audioProcessorEngine, AudioCodecInterface audioCodecInterface) {
        recorder_audio_middleware_configuration = clientAudioMiddlewareConfiguration_input;
        recordedDataProcessAndEncodeThread = new RecordedDataProcessAndEncodeThread(
                recorder_audio_middleware_configuration.getAudioConfigurations(), recordedDataQueue,
                recordedDataStateQueue, recordedProcessedDataQueue, audioProcessorEngine, audioCodecInterface);
    }

    public ClientAudioMiddlewareConfiguration getRecorder_audio_middleware_configuration() {
        return recorder_audio_middleware_configuration;
    }

    /**
     * Returns null before the recorder is set and after it is stopped, because stopping clears the
     * thread reference.
     */
    public AudioProcessorEngine getRecorderAudioFilters() {
        if (recordedDataProcessAndEncodeThread != null)
            return recordedDataProcessAndEncodeThread.getAudioFilter();
        else
            return null;
    }

    public String getDominantSpeaker() {
        if (clientAudioStreamsProcessor != null)
            return clientAudioStreamsProcessor.getDominantSpeaker();
        else
            return null;
    }

    /**
     * Builds but does not start the player, which mixes from the given participant collection into
     * mixedAudioPacketQueue.
     */
    public void setAudioPlayerMiddleware(ClientAudioMiddlewareConfiguration clientAudioMiddlewareConfiguration_input,
            Collection<MediaParticipantInterface> mediaParticipantInterfaceCollection,
            LinkedBlockingQueue<AudioFrameBytePacket> mixedAudioPacketQueue,
            AudioProcessorEngine audioProcessorEngine) {
        player_audio_middleware_configuration = clientAudioMiddlewareConfiguration_input;
        clientAudioStreamsProcessor = new ClientAudioStreamsProcessor(player_audio_middleware_configuration,
                mediaParticipantInterfaceCollection, mixedAudioPacketQueue, audioProcessorEngine);
    }

    /**
     * Throws NullPointerException if setAudioRecorderMiddleware was never called or the recorder
     * has already been stopped.
     */
    public void startRecorderMiddleware() {
        recordedDataProcessAndEncodeThread.start();
    }

    public void stopRecorderMiddleware() throws IOException {
        recordedDataProcessAndEncodeThread.shutdown();
        // Once cleared, a second stop throws NullPointerException and the recorder must be set
        // again before it can restart.
        recordedDataProcessAndEncodeThread = null;
    }

    public void startPlayMiddleware() {
        clientAudioStreamsProcessor.start();
    }

    public void stopPlayMiddleware() throws IOException {
        clientAudioStreamsProcessor.shutDown();
        // Once cleared, getDominantSpeaker returns null and a second stop throws
        // NullPointerException.
        clientAudioStreamsProcessor = null;
    }

    /**
     * Starts the player before the recorder. Both paths must already be set.
     */
    public void start() {
        startPlayMiddleware();
        startRecorderMiddleware();
    }

    /**
     * Stops the recorder first. If its shutdown throws IOException, the exception leaves this
     * method before the player is stopped.
     */
    public void shutdown() throws IOException {
        stopRecorderMiddleware();
        stopPlayMiddleware();
    }
}
