/*
 * Drives the client recorder middleware without a microphone. Each generated frame goes onto the
 * recorded queue as little-endian bytes, and recorded-data states announce it piece by piece, the
 * last one flagged as ending the frame. The middleware is handed the DRC and MA chain and the Opus
 * encoder, and puts one packet per frame on the processed queue. The loop takes that packet,
 * decodes it and prints its rms, then frees it. Because exactly one packet is taken for each frame
 * put in, producer and consumer stay in step.
 */
package com.solnetro.example;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OpusEncoderConfig;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.middleware.client.ClientAudioMiddleware;
import com.solnetro.audio.middleware.client.ClientAudioMiddlewareConfiguration;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records three seconds of a 440 Hz tone with silent gaps through the client's recorder path
 * (DRC and MA, then Opus), prints each packet and decodes it back.
 */
public class RecorderExample {
    public static void main(String[] args) throws Exception {
        AudioConfigurations audioConfigurations = new AudioConfigurations();
        int sampleRate = audioConfigurations.getSampleRate();
        int channels = audioConfigurations.getChannels();
        // As the DRC test reads its config, this compresses above -10 dB with a ratio of 2. MA
        // takes no config.
        AudioProcessorModuleChain chain = new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(sampleRate, channels), null)
                .addAudioProcessor(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-10, 2))
                .addAudioProcessor(AudioLibDesktopProcessorTypesInterface.MA, null);
        OPUSEncoder encoder = new OPUSEncoder(sampleRate, channels, audioConfigurations.getBitRate(), new OpusEncoderConfig());
        OPUSDecoder decoder = new OPUSDecoder(sampleRate, channels);

        LinkedBlockingQueue<AudioFrameBytePacket> recordedQueue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<RecordedDataState> stateQueue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<AudioFrameBytePacket> processedQueue = new LinkedBlockingQueue<>();
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        middleware.setAudioRecorderMiddleware(new ClientAudioMiddlewareConfiguration(audioConfigurations, "me", false),
                recordedQueue, stateQueue, processedQueue, new AudioProcessorEngine(chain), encoder);
        middleware.startRecorderMiddleware();

        int frameSamples = audioConfigurations.getFrameSizeInShort();
        int frameBytes = audioConfigurations.getFrameSizeInByte();
        // Byte length of each recorded-data state: getSampleCountInBetween(10) samples times the
        // bytes per sample.
        int chunkBytes = audioConfigurations.getSampleCountInBetween(10) * audioConfigurations.getBytesPerSample();
        short[] pcm = new short[frameSamples];
        short[] decoded = new short[frameSamples];
        // With a 20 ms frame duration this gives 50, and the loop runs 150 frames.
        int framesPerSecond = 1000 / audioConfigurations.getFrameDuration();
        for (int sequence = 0; sequence < 3 * framesPerSecond; sequence++) {
            // half a second of tone, then half a second of silence
            boolean tone = (sequence * 2 / framesPerSecond) % 2 == 0;
            for (int i = 0; i < frameSamples; i++) {
                // t counts from the first sample of the run, so the tone keeps its phase across
                // frames.
                double t = (double) (sequence * frameSamples + i) / sampleRate;
                pcm[i] = tone ? (short) (12000 * Math.sin(2 * Math.PI * 440 * t)) : 0;
            }
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(frameBytes);
            frame.sequenceNumber = sequence;
            // frame.data must hold frameBytes, which has to be at least twice frameSamples.
            ShortArrayUtil.convertShortToByte(pcm, 0, frameSamples, frame.data, 0);
            recordedQueue.put(frame);
            for (int offset = 0; offset < frameBytes; offset += chunkBytes)
                stateQueue.put(RecordedDataState.getRecordedData(offset, 0, false, offset + chunkBytes >= frameBytes));

            // take blocks until the middleware has produced the packet for this frame.
            AudioFrameBytePacket packet = processedQueue.take();
            // The encoded bytes start at packet.offset, not necessarily at 0.
            int samples = decoder.decodeStream(packet.data, packet.offset, packet.len, decoded, 0);
            System.out.printf("seq %3d  encoded %3d bytes  silence %-5b  rms %5d  decoded %d samples, rms %5d%n",
                    packet.sequenceNumber, packet.len, packet.silence, packet.rms, samples,
                    VadLite.calculateRms(decoded, 0, samples));
            // The packet is freed only after its fields have been printed.
            AudioFrameBytePacket.freeFrame(packet);
        }
        middleware.stopRecorderMiddleware();
    }
}
