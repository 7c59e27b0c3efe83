/*
 * Pushes captured audio frames through an ordered chain of processors taken from an
 * AudioProcessorModuleChain, and can write each stage to raw files. The constructor initializes
 * the chain and records the echo-processing module's position. It also sizes fixed 60 ms buffers
 * from the global sample rate and opens output streams whose list order the processing methods
 * rely on. Byte input is converted to shorts, processed in place stage by stage, and written back
 * into the caller's array. Played-back audio reaches the echo module through
 * getAEC_feed_played_data, and clearAudioFilters destroys the chain and closes the streams.
 */
package com.solnetro.audio.libraries;

import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorModuleChain;
import com.solnetro.core.audio.util.AudioFileSaveStateInterface;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/****************************************************************************************
 * Runs audio through a chain of audio processors and optionally saves each stage to file
 ****************************************************************************************/
public class AudioProcessorEngine {

    private static final int SAMPLE_RATE_8kHz = 8_000;
    private static final int SAMPLE_RATE_16kHz = 16_000;
    private static final int SAMPLE_RATE_32kHz = 32_000;
    private static final int SAMPLE_RATE_48kHz = 48_000;

    /**
     * Position of the echo-processing module in the chain; a negative value means there is none,
     * and played-data feeding is then skipped.
     */
    private int AEC3_index = -1;

    private final short[] encodeShortBuffer;
    private final short[] tempShortBuffer;
    private final byte[] tempByteBuffer;
    /**
     * Save mode read from the state interface, or -1 when there is no interface. Above 1 saves the
     * unprocessed input and every stage, exactly 1 saves only the final output, and 0 or below
     * saves nothing.
     */
    private final int saveAudioFiles;
    private final int sampleRate, channels;
    private final AudioProcessorModuleChain audioProcessorModuleChain;
    private final List<AudioProcessorInterface> audioProcessorChain;
    /**
     * The constructor fixes the order. With per-stage saving, index 0 is the unprocessed input and
     * index i+1 the output of processor i; in mode 1, index 0 is the final output. The played-data
     * stream, when present, is always last.
     */
    private final List<FileOutputStream> fileOutputStreams_Chain;
    private final AudioFileSaveStateInterface audioFileSaveStateInterface;

    public AudioProcessorEngine(AudioProcessorModuleChain audioProcessorModuleChain) throws InvocationTargetException,
            NoSuchMethodException, InstantiationException, IllegalAccessException {

        this.sampleRate = audioProcessorModuleChain.getAudioProcessorGlobalConfig().getSampleRate();
        this.channels = audioProcessorModuleChain.getAudioProcessorGlobalConfig().getChannels();
        this.audioProcessorModuleChain = audioProcessorModuleChain;
        this.audioFileSaveStateInterface = audioProcessorModuleChain.getAudioFileSaveStateInterface();

        // initialize runs before the echo index and the processor list are read, since the chain
        // supplies both afterwards.
        this.audioProcessorModuleChain.initialize();
        this.AEC3_index = audioProcessorModuleChain.getEchoProcessingModuleIndex();
        this.audioProcessorChain = audioProcessorModuleChain.getAudioProcessorChain();

        // sampleRate/100 samples per 10 ms, times 6: 480 shorts at 8 kHz and 960 at 16 kHz, so a
        // frame longer than this does not fit.
        this.encodeShortBuffer = new short[(this.sampleRate / 100) * 6]; // make 60 ms
        this.tempShortBuffer = new short[this.encodeShortBuffer.length]; // make 60 ms
        // Two bytes per short plus one spare short, e.g. 2*(480+1) = 962 bytes at 8 kHz.
        this.tempByteBuffer = new byte[2 * (this.encodeShortBuffer.length + 1)];


        // check if saving audio files
        if (this.audioFileSaveStateInterface == null)
            this.saveAudioFiles = -1;
        else this.saveAudioFiles = this.audioFileSaveStateInterface.isSaveAudioFiles();

        this.fileOutputStreams_Chain = new ArrayList<>();

        if (this.saveAudioFiles > 0) {

            StringBuilder stringBuilder = new StringBuilder();
            // The builder grows by one processor name per pass, so per-stage files are cumulative:
            // for processors A then B with prefix P they are P_A.raw and P_A_B.raw.
            stringBuilder.append(this.audioFileSaveStateInterface.getPrefix()).append("_");

            int i = 0;
            for (AudioProcessorInterface audioProcessorInterface : this.audioProcessorChain) {

                // The first pass opens the unprocessed-input file ahead of the first stage's file
                // and adds no separator before the first name.
                if (i == 0) {
                    if (this.saveAudioFiles > 1)
                        this.fileOutputStreams_Chain.add(this.audioFileSaveStateInterface.createAudioFile(
                                this.audioFileSaveStateInterface.getPrefix() + "_" + "BeforeProcessing" + ".raw"));
                    i++;
                } else if (this.saveAudioFiles > 1) stringBuilder.append("_");

                stringBuilder.append(audioProcessorInterface.getAudioProcessorType().getAudioProcessorName());
                if (this.saveAudioFiles > 1)
                    this.fileOutputStreams_Chain.add(this.audioFileSaveStateInterface.createAudioFile(stringBuilder + ".raw"));
            }

            // Mode 1 opened no per-stage files, so this single file lands at index 0, where the
            // final-output write expects it.
            if (this.saveAudioFiles == 1)
                this.fileOutputStreams_Chain.add(this.audioFileSaveStateInterface.createAudioFile(
                        this.audioFileSaveStateInterface.getPrefix() + ".raw"));

            // Added after all other files so getAEC_feed_played_data can find it as the last
            // element.
            if (this.AEC3_index >= 0)
                this.fileOutputStreams_Chain.add(this.audioFileSaveStateInterface.createAudioFile(
                        this.audioFileSaveStateInterface.getPrefix() + "_" + "FeedPlayedData" + ".raw"));
        }

        LoggerInterface.AudioConfig.debug("Audio Filters initialized successfully {}", this);

    }

    // this will process audio

    /**
     * @param inputAudioByte   input audio in bytes
     * @param inputAudioOffset input audio bytes offset
     * @param inputAudioLength input audio length in bytes
     * @throws IOException if audio file steam writing fail
     */
    public void applyAudioFilterTo_audioBytes(byte[] inputAudioByte, int inputAudioOffset, int inputAudioLength) throws IOException {
        this.applyAudioFilterTo_audioBytes(inputAudioByte, inputAudioOffset, inputAudioLength, 0);
    }

    /**
     * Round trip through tempByteBuffer: the shorts become bytes, are filtered in place, and are
     * converted back into the caller's array at the same offset. The returned count comes from
     * that last conversion.
     */
    public int applyAudioFilterTo_audioShorts(short[] inputAudioShort, int inputAudioOffset, int inputAudioLength) throws IOException {

        int len = ShortArrayUtil.convertShortToByte(inputAudioShort, inputAudioOffset, inputAudioLength, this.tempByteBuffer, 0);
        this.applyAudioFilterTo_audioBytes(this.tempByteBuffer, 0, len, 0);

        return ShortArrayUtil.convertByteToShort(this.tempByteBuffer, 0, len, inputAudioShort, inputAudioOffset);
    }

    /**
     * The caller's bytes are overwritten with each stage's output, so after the loop they hold the
     * last processor's result; with an empty chain they stay as given.
     */
    public void applyAudioFilterTo_audioBytes(byte[] inputAudioByte, int inputAudioOffset, int inputAudioLength, int echoCancelDelay) throws IOException {

        if (this.saveAudioFiles > 1) // save unprocessed audio
            this.fileOutputStreams_Chain.get(0).write(inputAudioByte, inputAudioOffset, inputAudioLength);

        int shortLen = ShortArrayUtil.convertByteToShort(inputAudioByte, inputAudioOffset, inputAudioLength, this.encodeShortBuffer, 0);

        for (int i = 0; i < this.audioProcessorChain.size(); i++) {
            // Each processor works in place on encodeShortBuffer, so stage i receives the output
            // of stage i-1.
            this.audioProcessorChain.get(i).processStream(this.encodeShortBuffer, 0, shortLen);

            int byteLen = ShortArrayUtil.convertShortToByte(this.encodeShortBuffer, 0, shortLen, inputAudioByte, inputAudioOffset);

            if (this.saveAudioFiles > 1) // save output of each processor
                this.fileOutputStreams_Chain.get(i + 1).write(inputAudioByte, inputAudioOffset, byteLen);
        }

        // In mode 1 only the processed result is written, to the single file at index 0.
        if (this.saveAudioFiles == 1) // save fully processed audio
            this.fileOutputStreams_Chain.get(0).write(inputAudioByte, inputAudioOffset, inputAudioLength);
    }

    public void getAEC_feed_played_data(byte[] data, int offset, int len) throws IOException {

        int shortLen = ShortArrayUtil.convertByteToShort(data, offset, len, this.tempShortBuffer, 0);

        if (this.AEC3_index < 0)
            return;

        // Only the module at AEC3_index receives the played samples; the other processors never
        // see them.
        this.audioProcessorChain.get(AEC3_index).feedPlayedData(this.tempShortBuffer, 0, shortLen);

        // When saving, the played bytes also go to the last stream, which the constructor opened
        // for played data whenever an echo module exists.
        if (this.saveAudioFiles > 0) // save played audio array
            this.fileOutputStreams_Chain.get(this.fileOutputStreams_Chain.size() - 1).write(data, offset, len);
    }


    public void applySTC(byte[] inputAudioByte, int inputAudioOffset) throws IOException {
    }


    /**
     * release audio processors and stop audio file saving
     *
     * @return true once cleared
     * @throws IOException if audio file stream close fail
     */
    public boolean clearAudioFilters() throws IOException {

        // The chain is destroyed before the files are closed; a close that throws ends the loop
        // before the list is cleared.
        this.audioProcessorModuleChain.destroy();

        for (FileOutputStream fileOutputStream : this.fileOutputStreams_Chain) {
            fileOutputStream.close();
            fileOutputStream = null;
        }

        // Emptying the list means a second call closes nothing.
        this.fileOutputStreams_Chain.clear();

        return true;
    }

    @Override
    public String toString() {
        return null;
    }
}
