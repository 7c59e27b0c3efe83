/*
 * Runs a two-stage chain at 8 kHz mono, dynamic range compression then a moving average, over
 * shorts and then over bytes, and checks the output and the raw files saved before processing and
 * after each stage. The moving average keeps its history between the two calls, so the byte call's
 * output depends on the short call's last samples. Each stage file gathers both calls' samples in
 * call order.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompressionConfig;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.audio.util.AudioFileSaveStateInterface;
import com.solnetro.utils.shortarray.ShortArrayUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AudioProcessorEngineTest {
    @TempDir
    Path dir;

    private static byte[] bytes(short... samples) {
        byte[] out = new byte[2 * samples.length];
        ShortArrayUtil.convertShortToByte(samples, 0, samples.length, out, 0);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    void drcThenMovingAverageOverShortsAndBytesWithEveryStageSaved() throws Exception {
        // A saver whose files go to the temporary directory; the test expects one raw file per
        // stage from it, named from the prefix call and the stages applied so far.
        AudioFileSaveStateInterface saveEveryStage = new AudioFileSaveStateInterface() {
            public int isSaveAudioFiles() { return 2; }
            public String getPrefix() { return "call"; }
            public FileOutputStream createAudioFile(String name) {
                try {
                    return new FileOutputStream(dir.resolve(name).toFile());
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        AudioProcessorEngine engine = new AudioProcessorEngine(new AudioProcessorModuleChain(new AudioProcessorGlobalConfig(8000, 1), saveEveryStage)
                .addAudioProcessor(AudioLibDesktopProcessorTypesInterface.DRC, new DynamicRangeCompressionConfig(-10, 2))
                .addAudioProcessor(AudioLibDesktopProcessorTypesInterface.MA, null));

        // DRC turns full scale (0 dB) into -5 dB, 18425, and leaves 300 (-41 dB) alone; MA then
        // averages each sample with the two before it.
        short[] shorts = {32767, 32767, 32767, 300};
        assertEquals(4, engine.applyAudioFilterTo_audioShorts(shorts, 0, 4));
        // Worked through from zero history: 18425/3 gives 6141, 2·18425/3 gives 12283, then 18425,
        // and (18425+18425+300)/3 = 37150/3 gives 12383, each truncated.
        assertArrayEquals(new short[]{6141, 12283, 18425, 12383}, shorts);

        // The moving average goes on from the shorts' last two samples.
        byte[] bytes = new byte[10];
        // Offset 2 and length 6 are in bytes, so only the three zero shorts at indices 1 to 3 are
        // filtered: (18425+300+0)/3 gives 6241, (300+0+0)/3 gives 100, then 0; bytes 0–1 and 8–9
        // stay zero.
        engine.applyAudioFilterTo_audioBytes(bytes, 2, 6);
        assertArrayEquals(bytes((short) 0, (short) 6241, (short) 100, (short) 0, (short) 0), bytes);
        engine.clearAudioFilters();

        assertArrayEquals(concat(bytes((short) 32767, (short) 32767, (short) 32767, (short) 300), bytes(new short[3])),
                Files.readAllBytes(dir.resolve("call_BeforeProcessing.raw")));
        assertArrayEquals(concat(bytes((short) 18425, (short) 18425, (short) 18425, (short) 300), bytes(new short[3])),
                Files.readAllBytes(dir.resolve("call_DRC.raw")));
        assertArrayEquals(concat(bytes((short) 6141, (short) 12283, (short) 18425, (short) 12383), bytes((short) 6241, (short) 100, (short) 0)),
                Files.readAllBytes(dir.resolve("call_DRC_MA.raw")));
    }
}
