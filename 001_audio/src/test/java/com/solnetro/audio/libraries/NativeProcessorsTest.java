/*
 * Checks the native noise suppressors, gain control and echo cancellers by energy alone. Each runs
 * as the only processor of an 8 kHz mono chain and gets synthetic input in 80-sample chunks
 * through lastSecondGain. It is judged on the ratio of output to input energy over the last
 * second, after the earlier seconds have given it time to adapt. Inputs are seeded Gaussian noise,
 * a harmonic speech-like signal, and a delayed, halved copy of played audio standing for echo.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAgc2Config;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcApmConfig;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JNI processors of stubs/native, each alone in a chain, on 8 kHz audio in 10 ms chunks.
 */
class NativeProcessorsTest {
    /**
     * 80 samples at 8000 Hz is 10 ms.
     */
    private static final int RATE = 8000, CHUNK = 80;

    private static AudioProcessorEngine engine(AudioLibDesktopProcessorTypesInterface type, AudioProcessorConfigInterface config) throws Exception {
        return new AudioProcessorEngine(new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(RATE, 1), null)
                .addAudioProcessor(type, config));
    }

    private static double energy(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) samples[i] * samples[i];
        return sum;
    }

    /**
     * Runs input through the engine chunk by chunk as recorded bytes; where played is given, each
     * chunk of it is fed first. Returns the energy of the last second, out over in.
     */
    private static double lastSecondGain(AudioProcessorEngine engine, short[] input, short[] played) throws Exception {
        short[] output = new short[input.length];
        byte[] chunk = new byte[2 * CHUNK];
        // Only whole chunks are run; a tail shorter than 80 samples stays zero in output.
        for (int start = 0; start + CHUNK <= input.length; start += CHUNK) {
            if (played != null) {
                ShortArrayUtil.convertShortToByte(played, start, CHUNK, chunk, 0);
                // The played chunk goes in before the recorded chunk of the same time, so the
                // engine already has the reference audio when the chunk holding its echo arrives.
                engine.getAEC_feed_played_data(chunk, 0, chunk.length);
            }
            ShortArrayUtil.convertShortToByte(input, start, CHUNK, chunk, 0);
            engine.applyAudioFilterTo_audioBytes(chunk, 0, chunk.length, 0);
            ShortArrayUtil.convertByteToShort(chunk, 0, chunk.length, output, start);
        }
        engine.clearAudioFilters();
        // The last RATE samples are the last second; a ratio of 0.5 is half the energy, about -3
        // dB, and 0.1 is -10 dB.
        return energy(output, input.length - RATE, input.length) / energy(input, input.length - RATE, input.length);
    }

    private static short[] noise(int seconds, double rms, long seed) {
        Random random = new Random(seed);
        short[] samples = new short[seconds * RATE];
        // Each sample is Gaussian with standard deviation rms; the fixed seed makes every run feed
        // the same noise.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (rms * random.nextGaussian());
        return samples;
    }

    /**
     * A 150 Hz voice with harmonics, in syllables of 250 ms.
     */
    private static short[] speechLike(int seconds, double amplitude) {
        short[] samples = new short[seconds * RATE];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / RATE, voice = 0;
            for (int h = 1; h <= 8; h++) voice += Math.sin(2 * Math.PI * 150 * h * t) / h;
            // Eight harmonics of 150 Hz with amplitude 1/h sum to at most about 2.72 times
            // amplitude and reach 1200 Hz, below the 4000 Hz limit of 8 kHz audio; the envelope is
            // the positive half of a 2 Hz sine, so 250 ms of voice alternate with 250 ms of
            // silence.
            samples[i] = (short) (amplitude * voice * Math.max(0, Math.sin(2 * Math.PI * 2 * t)));
        }
        return samples;
    }

    /**
     * What the microphone takes of played: half its level, 30 ms later.
     */
    private static short[] echoOf(short[] played) {
        short[] echo = new short[played.length];
        // 240 samples at 8 kHz is 30 ms; the first 240 stay zero, and integer division halves
        // toward zero.
        for (int i = 240; i < played.length; i++) echo[i] = (short) (played[i - 240] / 2);
        return echo;
    }

    @Test
    void noiseSuppressorsLowerNoise() throws Exception {
        double webrtc = lastSecondGain(engine(AudioLibDesktopProcessorTypesInterface.webrtcNS, null), noise(3, 1000, 1), null);
        double rnn = lastSecondGain(engine(AudioLibDesktopProcessorTypesInterface.rnnNS, null), noise(3, 1000, 2), null);
        assertTrue(webrtc < 0.5, "webrtcNS kept " + webrtc + " of the noise energy");
        assertTrue(rnn < 0.5, "rnnNS kept " + rnn + " of the noise energy");
    }

    @Test
    void gainControlRaisesQuietSpeech() throws Exception {
        double gain = lastSecondGain(engine(AudioLibDesktopProcessorTypesInterface.webrtcAGC2, new WebrtcAgc2Config()), speechLike(5, 300), null);
        assertTrue(gain > 2, "webrtcAGC2 energy gain " + gain);
    }

    @Test
    void echoCancellersLowerTheEchoOfThePlayedAudio() throws Exception {
        short[] played = speechLike(10, 3000);
        double aec3 = lastSecondGain(engine(AudioLibDesktopProcessorTypesInterface.webrtcAEC3, null), echoOf(played), played);
        double apm = lastSecondGain(engine(AudioLibDesktopProcessorTypesInterface.webrtcAPM, new WebrtcApmConfig()), echoOf(played), played);
        assertTrue(aec3 < 0.1, "webrtcAEC3 kept " + aec3 + " of the echo energy");
        assertTrue(apm < 0.1, "webrtcAPM kept " + apm + " of the echo energy");
    }
}
