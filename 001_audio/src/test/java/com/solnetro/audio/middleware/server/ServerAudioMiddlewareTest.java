/*
 * Tests the server audio path end to end. Each test fills the participants' receive queues with
 * encoded tone packets through send. It then runs a ServerAudioMiddleware over them with serve
 * until those queues drain. Finally it checks what each participant was routed, through
 * routedFrom. Forwarded packets are compared byte for byte with assertPayloads, and mixes are
 * decoded with decode and measured for level and tone balance. Queues must be filled before serve,
 * and serve drains the shared AudioFrameShort pool first. Two tests skip the server: one calls
 * ServerAudioRmsMixer directly, and one checks the pool's frame sizes.
 */
package com.solnetro.audio.middleware.server;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.middleware.TestParticipant;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.audio.util.VadLite;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.solnetro.audio.middleware.TestParticipant.amplitudeAt;
import static com.solnetro.audio.middleware.TestParticipant.tone;
import static org.junit.jupiter.api.Assertions.*;

class ServerAudioMiddlewareTest {
    /**
     * At 8000 Hz, 160 samples make a 20 ms frame (160 / 8000 = 0.02 s). Each sending participant
     * queues PACKETS such frames per run.
     */
    private static final int RATE = 8000, FRAME = 160, PACKETS = 10;
    /**
     * JUnit gives each test a fresh directory here; it holds the file the server writes a
     * participant's decoded audio to.
     */
    @TempDir
    Path dir;

    /**
     * Each participant sends PACKETS frames of a tone of its frequency and amplitude, silence
     * where the amplitude is 0. Returns their payloads.
     */
    private static List<byte[]> send(TestParticipant participant, double frequency, double amplitude) {
        List<byte[]> sent = new ArrayList<>();
        for (int sequence = 0; sequence < PACKETS; sequence++) {
            AudioFrameBytePacket packet = participant.packet(sequence, tone(sequence, FRAME, RATE, frequency, amplitude));
            // Only the first len bytes of data are the packet, so that many are copied. Routed
            // payloads are later compared against these copies.
            sent.add(Arrays.copyOf(packet.data, packet.len));
            // The packets are queued before serve starts, so the server finds all PACKETS frames
            // waiting from its first tick.
            participant.getReceivedEncodedAudioFrameQueue().enqueue(packet);
        }
        return sent;
    }

    /**
     * Runs the server as a media server does until every queue is empty, and a few ticks more.
     */
    private static void emptyFramePool() {
        // A new frame is freed as a marker. The pool hands out its oldest frame first, so taking
        // frames until the marker comes back drains every frame freed before it.
        AudioFrameShort marker = new AudioFrameShort(0);
        AudioFrameShort.free(marker);
        while (AudioFrameShort.getNewFrame(0) != marker) ;
    }

    private static void serve(TestParticipant... participants) throws Exception {
        // The frame pool hands out its oldest frame first: empty it, so that this run's frames are
        // the ones handed out again.
        emptyFramePool();
        ServerAudioMiddleware server = new ServerAudioMiddleware(new AudioConfigurations());
        // The participants go in as a CopyOnWriteArrayList, whose iterators read a snapshot, so
        // the list can be walked while it changes. Every test passes null as the second argument.
        server.setServerAudioStreamsProcessor(new CopyOnWriteArrayList<>(participants), null);
        server.startServerAudioMiddleware();
        // Polls every 20 ms until all receive queues are empty. An empty queue only means the
        // server took every packet, not that it has routed the last one.
        while (Arrays.stream(participants).anyMatch(p -> !p.getReceivedEncodedAudioFrameQueue().isEmpty()))
            Thread.sleep(20);
        // The extra 100 ms lets the last ticks finish routing. It also gives the server ticks with
        // empty queues, where the first test expects SILENCE.
        Thread.sleep(100);
        server.shutDown();
    }

    /**
     * The payloads routed to a participant from the given sender; "mix" takes the mixes, which are
     * named by their slot.
     */
    private static List<byte[]> routedFrom(TestParticipant receiver, String from) {
        // Mixes are matched by their "mix[" prefix, since each is named by its slot. Any other
        // sender is matched by exact name.
        return receiver.routed().stream().filter(r -> from.equals("mix") ? r.from().startsWith("mix[") : r.from().equals(from))
                .map(TestParticipant.Routed::payload).toList();
    }

    private static void assertPayloads(List<byte[]> sent, List<byte[]> routed) {
        // The count is checked first, so a missing or extra packet fails here rather than at an
        // index. Then each payload is compared in order, which requires routing to keep the sent
        // order.
        assertEquals(sent.size(), routed.size());
        for (int i = 0; i < sent.size(); i++)
            assertArrayEquals(sent.get(i), routed.get(i));
    }

    private static List<short[]> decode(List<byte[]> payloads) {
        // One decoder serves the whole list, because Opus decoding carries state from packet to
        // packet. The payloads must therefore be decoded in sent order.
        OPUSDecoder decoder = new OPUSDecoder(RATE, 1);
        List<short[]> frames = new ArrayList<>();
        for (byte[] payload : payloads) {
            short[] pcm = new short[FRAME];
            decoder.decodeStream(payload, 0, payload.length, pcm, 0);
            frames.add(pcm);
        }
        return frames;
    }

    @Test
    void speakersPacketsAreForwardedToTheOthersAndSilenceWhenNobodySpeaks() throws Exception {
        TestParticipant a = new TestParticipant("a", RATE, false), b = new TestParticipant("b", RATE, false), c = new TestParticipant("c", RATE, false);
        List<byte[]> fromA = send(a, 500, 8000), fromB = send(b, 700, 4000);
        // c sends zero-amplitude frames, and the checks below expect none of them to be forwarded.
        send(c, 500, 0);
        serve(a, b, c);

        // Each speaker's payloads reach every other participant unchanged and in order. This shows
        // speakers' packets are forwarded as they came, not re-encoded.
        assertPayloads(fromB, routedFrom(a, "b"));
        assertPayloads(fromA, routedFrom(b, "a"));
        assertPayloads(fromA, routedFrom(c, "a"));
        assertPayloads(fromB, routedFrom(c, "b"));
        for (TestParticipant participant : List.of(a, b, c)) {
            assertTrue(routedFrom(participant, participant.getID()).isEmpty());
            assertTrue(routedFrom(participant, "c").isEmpty(), "c is silent");
            // once the queues are empty nobody speaks
            assertEquals("SILENCE", participant.routed().get(participant.routed().size() - 1).from());
        }
    }

    @Test
    void aPSTNListenerGetsTheSpeakersMixAtTheirLevelAndSpeakersTheirOwnSlotSilent() throws Exception {
        TestParticipant a = new TestParticipant("a", RATE, false), b = new TestParticipant("b", RATE, false),
                c = new TestParticipant("c", RATE, false), phone = new TestParticipant("phone", RATE, true);
        // Giving a an output stream makes the server write a's decoded frames there; the end of
        // this test checks the file.
        a.fos = new FileOutputStream(dir.resolve("a.raw").toFile());
        List<byte[]> fromA = send(a, 500, 8000), fromB = send(b, 700, 4000);
        send(c, 500, 0);
        // The phone is silent as well, so the mix it gets should hold only a and b.
        send(phone, 500, 0);
        serve(a, b, c, phone);
        a.fos.close();

        assertPayloads(fromB, routedFrom(a, "b"));
        // a speaks loudest, so its own slot comes first each tick: encoded silence, then b
        List<String> toA = a.routed().stream().map(TestParticipant.Routed::from).toList();
        // Counts the SILENCE entries before b's last packet. There must be one per packet, since a
        // is loudest and its own slot takes encoded silence on each tick.
        assertEquals(PACKETS, Collections.frequency(toA.subList(0, toA.lastIndexOf("b")), "SILENCE"));
        assertPayloads(fromA, routedFrom(c, "a"));
        List<short[]> mixes = decode(routedFrom(phone, "mix"));
        assertEquals(PACKETS, mixes.size());
        for (short[] mix : mixes.subList(3, PACKETS)) {
            // the mean power of 8000 and 4000 amplitude tones
            assertEquals(Math.sqrt((8000 * 8000 + 4000 * 4000) / 4.0), VadLite.calculateRms(mix, 0, FRAME), 600);
            // a's amplitude is twice b's (8000 against 4000), so the 500 Hz component should be
            // about twice the 700 Hz one.
            assertEquals(2, amplitudeAt(mix, RATE, 500) / amplitudeAt(mix, RATE, 700), 0.4);
        }
        // the server decoded a's packets for the mix and wrote them to a's file
        byte[] written = Files.readAllBytes(dir.resolve("a.raw"));
        List<short[]> decodedA = decode(fromA);
        // Two bytes per 16-bit sample gives 2 * 160 * 10 = 3200 bytes for the PACKETS frames.
        assertEquals(2 * FRAME * PACKETS, written.length);
        for (int i = 0; i < PACKETS; i++) {
            short[] inFile = new short[FRAME];
            // Frame i starts at byte 2 * FRAME * i, that is 320 * i, and its 320 bytes are turned
            // back into FRAME samples.
            ShortArrayUtil.convertByteToShort(written, 2 * FRAME * i, 2 * FRAME, inFile, 0);
            // The file must equal this test's own fresh decode of the same payloads, sample for
            // sample.
            assertArrayEquals(decodedA.get(i), inFile, "written frame " + i);
        }
    }

    @Test
    void aPSTNSpeakerGetsTheOthersAndAPSTNListenerEveryoneMixed() throws Exception {
        TestParticipant a = new TestParticipant("a", RATE, false), phone = new TestParticipant("phone", RATE, true),
                listener = new TestParticipant("listener", RATE, true);
        send(a, 500, 8000);
        send(phone, 700, 8000);
        serve(a, phone, listener);
        for (short[] mix : decode(routedFrom(phone, "mix")).subList(3, PACKETS))
            assertTrue(amplitudeAt(mix, RATE, 700) < 0.1 * amplitudeAt(mix, RATE, 500), "the phone does not hear itself");
        List<short[]> mixes = decode(routedFrom(listener, "mix"));
        assertEquals(PACKETS, mixes.size());
        for (short[] mix : mixes.subList(3, PACKETS))
            assertEquals(1, amplitudeAt(mix, RATE, 500) / amplitudeAt(mix, RATE, 700), 0.2);
    }

    @Test
    void topNStopsAtTheFirstSilentPacketAndAtThree() throws Exception {
        TestParticipant speaker = new TestParticipant("speaker", RATE, false), silent = new TestParticipant("silent", RATE, false),
                listener = new TestParticipant("listener", RATE, false);
        send(speaker, 500, 4000);
        for (int sequence = 0; sequence < PACKETS; sequence++) {
            AudioFrameBytePacket packet = silent.packet(sequence, tone(sequence, FRAME, RATE, 700, 12000));
            // These packets carry a louder 12000 tone but are flagged as silence. The server must
            // honour the flag over the level and not forward them.
            packet.silence = true;
            silent.getReceivedEncodedAudioFrameQueue().enqueue(packet);
        }
        serve(speaker, silent, listener);
        assertEquals(PACKETS, routedFrom(listener, "speaker").size());
        assertTrue(routedFrom(listener, "silent").isEmpty(), "louder, but silent");

        List<TestParticipant> speakers = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            speakers.add(new TestParticipant("s" + i, RATE, false));
            // s1 to s4 send amplitudes 8000, 6000, 4000 and 2000, so s4 is the quietest and falls
            // outside the top three.
            send(speakers.get(i - 1), 500, 10000 - 2000 * i);
        }
        // A new listener is needed, because the first one's routed list still holds the first run.
        listener = new TestParticipant("listener", RATE, false);
        speakers.add(listener);
        serve(speakers.toArray(new TestParticipant[0]));
        for (int i = 1; i <= 3; i++)
            assertEquals(PACKETS, routedFrom(listener, "s" + i).size());
        assertTrue(routedFrom(listener, "s4").isEmpty(), "the fourth loudest");
    }

    @Test
    void aMutedParticipantsPacketsAreDropped() throws Exception {
        TestParticipant muted = new TestParticipant("muted", RATE, false), speaker = new TestParticipant("speaker", RATE, false),
                listener = new TestParticipant("listener", RATE, false);
        send(muted, 700, 8000);
        List<byte[]> fromSpeaker = send(speaker, 500, 4000);
        // muted is set after its packets were queued but before serve runs.
        muted.muted = true;
        serve(muted, speaker, listener);
        assertPayloads(fromSpeaker, routedFrom(listener, "speaker"));
        // Being muted stops only what the participant sends; it still receives the others.
        assertPayloads(fromSpeaker, routedFrom(muted, "speaker"));
        assertTrue(routedFrom(listener, "muted").isEmpty());
        // The muted participant's queue is drained too, so its packets are taken and dropped
        // rather than left waiting.
        assertTrue(muted.getReceivedEncodedAudioFrameQueue().isEmpty());
    }

    @Test
    void mixerScalesToTheSpeakersMeanPowerAndClips() throws Exception {
        AudioFrameShort a = new AudioFrameShort(new short[]{30000, 30000, 1000, 0}),
                b = new AudioFrameShort(new short[]{30000, -30000, 1000, 0}),
                phone = new AudioFrameShort(new short[]{0, 0, 0, 2000});
        // The PSTN flag makes the mixer build a separate mix for the phone that leaves out its own
        // samples.
        phone.isPstnClient = true;
        short[][] output = new short[4][4];
        // Output rows follow the input frames, and the row after the last frame, index 3, holds
        // the total mix. The test expects 4 back for these 4-sample frames.
        assertEquals(4, new ServerAudioRmsMixer(4).doServerMixing(new AudioFrameShort[]{a, b, phone}, 3, output, 0, null, true));

        // total: (60000, 0, 2000, 2000) * sqrt(3.606e9 / 3.608e9 / 3), the first clipped
        assertArrayEquals(new short[]{32767, 0, 1154, 1154}, output[3]);
        // the phone's: the others, (60000, 0, 2000, 0) * sqrt(3.602e9 / 3.604e9 / 2)
        assertArrayEquals(new short[]{32767, 0, 1413, 0}, output[2]);
        // no mix of their own for the others
        assertArrayEquals(new short[4], output[0]);
        assertArrayEquals(new short[4], output[1]);

        // written at offset 4 of rows that hold other frames, where a, b and the phone cancel out:
        // the silent total takes only its range, and the phone still gets the others' mix,
        // (1000, 1000, 0, 0) * sqrt(2e6 / 2e6 / 3), and the silent phone a silent one
        AudioFrameShort phone2 = new AudioFrameShort(new short[4]);
        phone2.isPstnClient = true;
        phone = new AudioFrameShort(new short[]{-1000, -1000, 0, 0});
        phone.isPstnClient = true;
        output = new short[5][8];
        // There are five rows of 8 samples, all filled with 7: one row per frame plus the total
        // row. The 7s that remain prove the mixer writes only the 4 samples from offset 4.
        for (short[] row : output) Arrays.fill(row, (short) 7);
        new ServerAudioRmsMixer(4).doServerMixing(new AudioFrameShort[]{new AudioFrameShort(new short[]{1000, 0, 0, 0}),
                new AudioFrameShort(new short[]{0, 1000, 0, 0}), phone, phone2}, 4, output, 4, null, true);
        assertArrayEquals(new short[]{7, 7, 7, 7, 0, 0, 0, 0}, output[4]);
        assertArrayEquals(new short[]{7, 7, 7, 7, 577, 577, 0, 0}, output[2]);
        assertArrayEquals(new short[]{7, 7, 7, 7, 0, 0, 0, 0}, output[3]);
    }

    @Test
    void aPooledFrameHoldsTheSamplesAskedFor() {
        // a room at 16 kHz after one at 8 kHz freed its frames
        emptyFramePool();
        AudioFrameShort.free(new AudioFrameShort(FRAME));
        // A 160-sample frame is freed, then 320 samples are asked for. The test expects data of
        // exactly 320, so the smaller pooled frame must not come back as it is.
        assertEquals(2 * FRAME, AudioFrameShort.getNewFrame(2 * FRAME).data.length);
    }
}
