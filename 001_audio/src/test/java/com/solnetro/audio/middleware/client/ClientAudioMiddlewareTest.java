/*
 * Tests both paths of ClientAudioMiddleware end to end. On the recorder path, PCM frames from a
 * recorded queue, advanced by one RecordedDataState per 10 ms chunk, go through the given engine
 * and Opus encoder onto a processed queue. On the player path, each participant's Opus packets are
 * decoded and mixed onto a mixed queue. The helpers record and play feed and drain these queues.
 * Other tests check the mixer's output offset and that stopping the recorder closes the encoder
 * only after a running encode ends.
 */
package com.solnetro.audio.middleware.client;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OpusEncoderConfig;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.middleware.TestParticipant;
import com.solnetro.audio.middleware.client.mixAndServePlayableData.ClientAudioRmsMixer;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataProcessAndEncodeThread;
import com.solnetro.audio.middleware.client.recordedDataProcessing.RecordedDataState;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.VadLite;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.solnetro.audio.middleware.TestParticipant.amplitudeAt;
import static com.solnetro.audio.middleware.TestParticipant.tone;
import static org.junit.jupiter.api.Assertions.*;

class ClientAudioMiddlewareTest {
    @TempDir
    Path dir;

    /**
     * Only the sample rate is set; every other setting keeps its default.
     */
    private static AudioConfigurations configurations(int sampleRate) {
        AudioConfigurations audioConfigurations = new AudioConfigurations();
        audioConfigurations.setSampleRate(sampleRate, false);
        return audioConfigurations;
    }

    /**
     * A fresh engine on each call, so a reference run in a test has compressor state apart from
     * the middleware's.
     */
    private static AudioProcessorEngine drc(int sampleRate) throws Exception {
        return new AudioProcessorEngine(new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(sampleRate, 1), null)
                .addAudioProcessor(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-20, 4)));
    }

    private static short[] shorts(AudioFrameBytePacket packet) {
        short[] pcm = new short[packet.len / 2];
        // Reads len bytes from offset, so a header before offset is skipped.
        ShortArrayUtil.convertByteToShort(packet.data, packet.offset, packet.len, pcm, 0);
        return pcm;
    }

    private static double rms(short[] pcm) {
        return VadLite.calculateRms(pcm, 0, pcm.length);
    }

    /**
     * Records the frames as a caller does, each behind a 12-byte header and in 10 ms chunks; the
     * listed frames are muted. Returns the processed packets that came out, in order.
     */
    private static List<AudioFrameBytePacket> record(AudioConfigurations configurations, AudioProcessorEngine engine,
                                                     List<short[]> frames, List<Integer> mutedFrames) throws Exception {
        LinkedBlockingQueue<AudioFrameBytePacket> recorded = new LinkedBlockingQueue<>(), processed = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<RecordedDataState> states = new LinkedBlockingQueue<>();
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        middleware.setAudioRecorderMiddleware(new ClientAudioMiddlewareConfiguration(configurations, "me", false), recorded, states, processed,
                engine, new OPUSEncoder(configurations.getSampleRate(), 1, configurations.getBitRate(), new OpusEncoderConfig()));
        middleware.startRecorderMiddleware();
        assertSame(engine, middleware.getRecorderAudioFilters());

        // Both sizes are in bytes, with one chunk per 10 ms of samples.
        int frameBytes = 2 * frames.get(0).length, chunkBytes = configurations.getSampleCountInBetween(10) * 2;
        for (int sequence = 0; sequence < frames.size(); sequence++) {
            // The 12-byte header is left unwritten; offset 12 marks where the PCM starts.
            AudioFrameBytePacket frame = AudioFrameBytePacket.getNewFrame(12 + frameBytes);
            frame.offset = 12;
            frame.sequenceNumber = sequence;
            ShortArrayUtil.convertShortToByte(frames.get(sequence), 0, frames.get(sequence).length, frame.data, 12);
            recorded.put(frame);
            for (int offset = 0; offset < frameBytes; offset += chunkBytes)
                states.put(RecordedDataState.getRecordedData(offset, 0, mutedFrames.contains(sequence), offset + chunkBytes >= frameBytes));
        }
        List<AudioFrameBytePacket> packets = new ArrayList<>();
        // Collection stops after one second with no packet, so the loop ends only once the
        // recorder has gone quiet.
        for (AudioFrameBytePacket packet; (packet = processed.poll(1, TimeUnit.SECONDS)) != null; )
            packets.add(packet);
        middleware.stopRecorderMiddleware();
        // After stopping, the middleware is expected to hold no filter engine.
        assertNull(middleware.getRecorderAudioFilters());
        return packets;
    }

    /**
     * Starts the player over the participants and returns its first frames.
     */
    private static List<short[]> play(AudioConfigurations configurations, List<MediaParticipantInterface> participants,
                                      int frames, ClientAudioMiddleware middleware) throws Exception {
        LinkedBlockingQueue<AudioFrameBytePacket> mixed = new LinkedBlockingQueue<>();
        middleware.setAudioPlayerMiddleware(new ClientAudioMiddlewareConfiguration(configurations, "me", false), participants, mixed, null);
        // The player is left running; callers read what they need, such as the dominant speaker,
        // before stopping it.
        middleware.startPlayMiddleware();
        List<short[]> played = new ArrayList<>();
        for (int i = 0; i < frames; i++)
            played.add(shorts(mixed.poll(1, TimeUnit.SECONDS)));
        return played;
    }

    @Test
    void recorderFiltersAndEncodesEachFrameWithItsSilenceAndDropsAMutedOne() throws Exception {
        AudioConfigurations configurations = configurations(8000);
        List<short[]> frames = new ArrayList<>();
        for (int i = 0; i < 22; i++)
            frames.add(i < 10 || i > 19 ? tone(i, 160, 8000, 400, 30000) : new short[160]);
        List<AudioFrameBytePacket> packets = record(configurations, drc(8000), frames, List.of(20));

        assertEquals(21, packets.size());
        // With frame 20 dropped, packet indices match sequence numbers up to 19, and index 20
        // holds frame 21.
        assertEquals(21, packets.get(20).sequenceNumber, "the muted frame 20 never comes out");
        short[] filtered = frames.get(9).clone();
        // The reference is a fresh compressor run over frame 9 alone, and the decoded packet must
        // match its RMS within 10%.
        drc(8000).applyAudioFilterTo_audioShorts(filtered, 0, 160);
        OPUSDecoder decoder = new OPUSDecoder(8000, 1);
        short[] decoded = new short[160];
        for (AudioFrameBytePacket packet : packets) {
            // One decoder takes every packet in order, following the encoder's stream; each packet
            // decodes to 160 samples, 20 ms at 8 kHz.
            assertEquals(160, decoder.decodeStream(packet.data, packet.offset, packet.len, decoded, 0));
            if (packet.sequenceNumber == 9)
                assertEquals(rms(filtered), rms(decoded), 0.1 * rms(filtered), "the compressed tone");
        }
        assertTrue(rms(filtered) < 0.5 * rms(frames.get(9)));
        for (int i = 0; i < 10; i++) assertFalse(packets.get(i).silence, "tone " + i);
        // Frames 10 and 11, the first zero frames, are not checked for silence.
        for (int i = 12; i < 20; i++) assertTrue(packets.get(i).silence, "silence " + i);
        assertFalse(packets.get(20).silence);
    }

    @Test
    void playerMixesTheParticipantsAndNamesTheLoudestThenPlaysSilence() throws Exception {
        TestParticipant loud = new TestParticipant("loud", 8000, false), quiet = new TestParticipant("quiet", 8000, false);
        for (int sequence = 0; sequence < 20; sequence++) {
            // Twenty frames each: a 500 Hz tone at amplitude 8000 from loud and a 700 Hz tone at
            // 2000 from quiet.
            quiet.send(sequence, tone(sequence, 160, 8000, 700, 2000));
            loud.send(sequence, tone(sequence, 160, 8000, 500, 8000));
        }
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        // quiet comes first in the list, so naming loud does not follow from list order; the 23
        // frames run three past the 20 sent.
        List<short[]> played = play(configurations(8000), List.of(quiet, loud), 23, middleware);
        assertEquals("loud", middleware.getDominantSpeaker());
        middleware.stopPlayMiddleware();

        // Frames 0 to 4 are not checked.
        for (short[] frame : played.subList(5, 20)) {
            // the RMS mix of two keeps the mean power of the two: (8000² + 2000²) / 2 / 2
            assertEquals(Math.sqrt((8000 * 8000 + 2000 * 2000) / 4.0), rms(frame), 300);
            // The tones keep their 8000:2000 amplitude ratio of 4, so the mix scales both alike;
            // 500 and 700 Hz fit 10 and 14 whole periods in 160 samples.
            assertEquals(4, amplitudeAt(frame, 8000, 500) / amplitudeAt(frame, 8000, 700), 0.4);
        }
        // With both queues empty, the last three frames are all zeros.
        for (short[] frame : played.subList(20, 23))
            assertArrayEquals(new short[160], frame);
    }

    /**
     * What a fresh decoder makes of a participant's packets; lost ones rebuilt from the next one.
     */
    private static List<short[]> decode(List<AudioFrameBytePacket> packets, int frameSamples, int sampleRate) {
        OPUSDecoder decoder = new OPUSDecoder(sampleRate, 1);
        List<short[]> frames = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            AudioFrameBytePacket packet = packets.get(i);
            short[] pcm = new short[frameSamples];
            // A gap of exactly 2 is one lost packet: the lost frame is rebuilt from the next
            // packet's data before that packet is decoded, adding one frame per such gap. For
            // example, packets 0–4 and 6–9 give ten frames, the sixth rebuilt from packet 6.
            if (i > 0 && packet.sequenceNumber == packets.get(i - 1).sequenceNumber + 2) {
                decoder.decodeLostPacket(packet.data, 0, packet.len, pcm, 0);
                frames.add(pcm);
                pcm = new short[frameSamples];
            }
            // Offset 0 fits packets made by TestParticipant.packet, whose offset is 0.
            decoder.decodeStream(packet.data, 0, packet.len, pcm, 0);
            frames.add(pcm);
        }
        return frames;
    }

    @Test
    void oneLostPacketIsRebuiltFromTheNextOneAndThePlayedAudioWrittenToTheParticipantsFile() throws Exception {
        TestParticipant speaker = new TestParticipant("speaker", 8000, false);
        speaker.fos = new FileOutputStream(dir.resolve("speaker.raw").toFile());
        List<AudioFrameBytePacket> packets = new ArrayList<>();
        for (int sequence = 0; sequence < 10; sequence++) {
            AudioFrameBytePacket packet = speaker.packet(sequence, tone(sequence, 160, 8000, 500, 8000));
            if (sequence != 5) packets.add(packet);
        }
        // Expected frames are decoded from the same packets before they are queued, showing what a
        // decoder alone makes of them.
        List<short[]> expected = decode(packets, 160, 8000);
        // Packet 5 was still encoded, so the stream stays as the sender made it, but only the
        // other nine are queued.
        packets.forEach(speaker.getReceivedEncodedAudioFrameQueue()::enqueue);

        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        List<short[]> played = play(configurations(8000), List.of(speaker), 10, middleware);
        middleware.stopPlayMiddleware();
        // Closed only after the player has stopped, and before the file is read.
        speaker.fos.close();

        byte[] written = Files.readAllBytes(dir.resolve("speaker.raw"));
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(expected.get(i), played.get(i), "frame " + i);
            short[] inFile = new short[160];
            // Each frame takes 320 bytes, 160 samples of 2 bytes, so frame i starts at byte 320·i.
            ShortArrayUtil.convertByteToShort(written, 320 * i, 320, inFile, 0);
            assertArrayEquals(expected.get(i), inFile, "written frame " + i);
        }
        // The tone's own RMS is 8000/√2, about 5657.
        assertTrue(rms(played.get(5)) > 3000, "frame 5 is rebuilt, not concealed");
    }

    @Test
    void aMutedParticipantsQueueIsDropped() throws Exception {
        TestParticipant speaker = new TestParticipant("speaker", 8000, false), muted = new TestParticipant("muted", 8000, false);
        List<AudioFrameBytePacket> packets = new ArrayList<>();
        for (int sequence = 0; sequence < 5; sequence++) {
            packets.add(speaker.packet(sequence, tone(sequence, 160, 8000, 500, 4000)));
            muted.send(sequence, tone(sequence, 160, 8000, 700, 8000));
        }
        List<short[]> expected = decode(packets, 160, 8000);
        packets.forEach(speaker.getReceivedEncodedAudioFrameQueue()::enqueue);
        // Set after the packets are queued, so the muted participant holds five packets when the
        // player starts.
        muted.muted = true;

        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        List<short[]> played = play(configurations(8000), List.of(muted, speaker), 5, middleware);
        assertEquals("speaker", middleware.getDominantSpeaker());
        middleware.stopPlayMiddleware();
        // The played frames must equal the speaker's audio alone, so nothing of the muted 700 Hz
        // tone reaches the mix.
        for (int i = 0; i < 5; i++)
            assertArrayEquals(expected.get(i), played.get(i));
        // The muted participant's five packets are gone from its queue.
        assertTrue(muted.getReceivedEncodedAudioFrameQueue().isEmpty());
    }

    @Test
    void bothPathsWorkAt16kHz() throws Exception {
        AudioConfigurations configurations = configurations(16000);
        List<short[]> frames = new ArrayList<>();
        // At 16 kHz a frame is 320 samples, 20 ms, of a 1000 Hz tone at 30000.
        for (int i = 0; i < 10; i++) frames.add(tone(i, 320, 16000, 1000, 30000));
        short[] filtered = frames.get(9).clone();
        drc(16000).applyAudioFilterTo_audioShorts(filtered, 0, 320);

        TestParticipant remote = new TestParticipant("remote", 16000, false);
        for (AudioFrameBytePacket recorded : record(configurations, drc(16000), frames, List.of())) {
            // Each recorded packet is copied from its offset to the start of a pooled frame, whose
            // offset is reset to 0, along with its sequence number and rms, as a received packet
            // would arrive.
            AudioFrameBytePacket received = AudioFrameBytePacket.getNewFrame(recorded.len);
            System.arraycopy(recorded.data, recorded.offset, received.data, 0, recorded.len);
            received.sequenceNumber = recorded.sequenceNumber;
            received.rms = recorded.rms;
            remote.getReceivedEncodedAudioFrameQueue().enqueue(received);
        }
        ClientAudioMiddleware middleware = new ClientAudioMiddleware(OSDetector.getOsType());
        List<short[]> played = play(configurations, List.of(remote), 10, middleware);
        middleware.stopPlayMiddleware();
        for (short[] frame : played) assertEquals(320, frame.length);
        // the whole 20 ms of every frame is filtered: none of the tone's full level is left
        assertEquals(rms(filtered), rms(played.get(9)), 0.1 * rms(filtered));
    }

    @Test
    void theMixIsWrittenAtTheOutputsByteOffset() {
        byte[] output = new byte[12];
        Arrays.fill(output, (byte) 7);
        // The second frame's RMS is also 1000, so both inputs have RMS 1000.
        ArrayList<AudioFrameShort> frames = new ArrayList<>(List.of(new AudioFrameShort(new short[]{1000, 1000, 1000, 1000}),
                new AudioFrameShort(new short[]{1000, -1000, 1000, -1000})));
        // The mixer writes 4 samples, 8 bytes, from byte offset 4 of output, and returns 8.
        assertEquals(8, new ClientAudioRmsMixer(4).doClientMixing(frames, output, 4));
        short[] mixed = new short[4];
        ShortArrayUtil.convertByteToShort(output, 4, 8, mixed, 0);
        // the sum (2000, 0, 2000, 0) at the inputs' RMS of 1000
        assertArrayEquals(new short[]{1414, 0, 1414, 0}, mixed);
        assertArrayEquals(new byte[]{7, 7, 7, 7}, Arrays.copyOf(output, 4));
    }

    /**
     * Stands in for the encoder: each frame takes 300 ms, and it tells whether it was closed while
     * a frame was being encoded.
     */
    private static class SlowEncoder extends OPUSEncoder {
        /**
         * Counted down as soon as encodeStream starts, so a test can wait until an encode is in
         * progress.
         */
        final CountDownLatch encoding = new CountDownLatch(1);
        volatile boolean closed, closedWhileEncoding;

        SlowEncoder() {
            super(8000, 1, 24000, new OpusEncoderConfig());
        }

        @Override
        public int encodeStream(short[] in, int offset, int length, byte[] out, int outOffset) {
            encoding.countDown();
            // Busy-waits rather than sleeping, so an interrupt neither ends the wait early nor
            // throws, and the encode lasts its 300 ms whatever shutdown does.
            for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) Thread.onSpinWait();
            // Read after the wait, so it is true only if close ran during those 300 ms.
            closedWhileEncoding = closed;
            return super.encodeStream(in, offset, length, out, outOffset);
        }

        @Override
        public void close() {
            // Only sets closed; the superclass close is not called here.
            closed = true;
        }
    }

    @Test
    void stoppingTheRecorderEndsItsThreadBeforeReleasingTheEncoder() throws Exception {
        // Runs twice: once with the thread idle between states, and once with shutdown called in
        // the middle of an encode.
        for (boolean waitingForAState : new boolean[]{true, false}) {
            LinkedBlockingQueue<AudioFrameBytePacket> recorded = new LinkedBlockingQueue<>(), processed = new LinkedBlockingQueue<>();
            LinkedBlockingQueue<RecordedDataState> states = new LinkedBlockingQueue<>();
            SlowEncoder encoder = new SlowEncoder();
            RecordedDataProcessAndEncodeThread recorder = new RecordedDataProcessAndEncodeThread(configurations(8000), recorded, states, processed, drc(8000), encoder);
            recorder.start();
            recorded.put(AudioFrameBytePacket.getNewFrame(320));
            // This state is not marked last, so with nothing after it the thread is left waiting
            // for another state.
            states.put(RecordedDataState.getRecordedData(0, 0, false, false));
            if (waitingForAState) Thread.sleep(100);
            else {
                // The second chunk, marked last, completes the frame; the test then waits until
                // encodeStream has started.
                states.put(RecordedDataState.getRecordedData(160, 0, false, true));
                encoder.encoding.await();
            }
            // Shutdown must return within 2 s; JUnit runs it on another thread and aborts it at
            // the limit.
            assertTimeoutPreemptively(Duration.ofSeconds(2), recorder::shutdown);
            recorder.join(1000);
            assertFalse(recorder.isAlive(), "waiting for a state: " + waitingForAState);
            assertTrue(encoder.closed);
            // The encoder was closed, but not before the 300 ms encode had finished.
            assertFalse(encoder.closedWhileEncoding);
        }
    }
}
