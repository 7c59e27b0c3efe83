/*
 * Filters a frame of 16-bit samples in place, one chunk at a time, through a short-time FFT stage.
 * Each chunk is joined to the tail of the previous window, Hann-windowed, passed to a noise or
 * loopback filter, and unwindowed, and only its new samples are written back. The constructor
 * derives the window and overlap lengths from the frame and chunk sizes. Both processing methods
 * share one overlap history and one window buffer, which carry across calls until clear resets the
 * history.
 */
package com.solnetro.audio.libraries.javaImpl.dsp;

import com.solnetro.core.util.dspLib.Complex;
import com.solnetro.core.util.dspLib.HanningWindow;
import com.solnetro.core.util.dspLib.LoopbackCancel_FFT;
import com.solnetro.core.util.dspLib.NoiseCancel_FFT;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.util.Arrays;

public class ReveAudioProcessor {

    /**
     * The constructor replaces this default and the next three. With the defaults, each window is
     * 192 kept samples followed by 320 new ones.
     */
    public int frameSize = 960;

    public int chunkSize = 320;

    public int fftChunkSize = 512;

    public int overlappingSize = 192;

    NoiseCancel_FFT noiseCancel_stftProcessing = new NoiseCancel_FFT();

    LoopbackCancel_FFT loopbackCancel_stftProcessing = new LoopbackCancel_FFT();

    private Complex[] complexChunkFrame = new Complex[fftChunkSize];

    private short[] chunkFrame;

    /**
     * Last overlappingSize samples of the previous window, placed at the front of the next window
     * so consecutive windows overlap.
     */
    private short[] overlappingFrame = new short[overlappingSize];

    short[] tempEncodedShortBuffer = new short[frameSize];

    int tempShortLen = 0;

    public ReveAudioProcessor(int frameSize, int chunk) {
        this.frameSize = frameSize;
        this.chunkSize = chunk;
        fftChunkSize = 32;
        // Doubles from 32 until the window holds at least one chunk and is no larger than the
        // frame, stopping at 1024 either way. For frame 960 and chunk 320 it goes 32, 64, 128,
        // 256, 512, giving an overlap of 192.
        while (fftChunkSize < 1024 && (fftChunkSize < chunk || fftChunkSize > frameSize)) {
            fftChunkSize = fftChunkSize * 2;
        }
        overlappingSize = fftChunkSize - chunkSize;
        complexChunkFrame = new Complex[fftChunkSize];

        overlappingFrame = new short[overlappingSize];

        tempEncodedShortBuffer = new short[frameSize];
    }

    public void clear() {
        // Zeroing the history makes the next window start with silence rather than samples from
        // earlier input.
        Arrays.fill(overlappingFrame, (short) 0);
    }

    public void cancelNoise(short[] input, int offset, int shortLength) throws InterruptedException {
        if (shortLength > frameSize) {
            throw new IllegalArgumentException("short array length is greater than configured short frame size..!!");
        }

        // Chunks start at 0, chunkSize, 2*chunkSize and so on while a whole chunk fits in
        // frameSize, so 960 and 320 give starts 0, 320 and 640. The count depends on frameSize,
        // not shortLength.
        for (int i = 0; i < frameSize - chunkSize + 1; i += chunkSize) {
            for (int j = 0; j < fftChunkSize; j++) {
                if (j < overlappingSize) {
                    complexChunkFrame[j] = new Complex(overlappingFrame[j], 0.0);
                } else {
                    // Window slot j takes input sample i + j - overlappingSize, and filling stops
                    // once that index reaches shortLength.
                    if ((i + j - overlappingSize) >= shortLength) {
                        break;
                    }

                    // Slots from chunkSize onward become the next history, so with the defaults
                    // slots 320 to 511 fill entries 0 to 191. This branch only runs once j is at
                    // least overlappingSize, after the history has been read.
                    if (j >= chunkSize) {
                        overlappingFrame[j - chunkSize] = input[i + j - overlappingSize + offset];
                    }

                    complexChunkFrame[j] = new Complex(input[i + j - overlappingSize + offset], 0.0);
                }

                if ((i + j - overlappingSize) >= shortLength) {
                    break;
                }
            }

            HanningWindow.applyHanningWindow(complexChunkFrame);

            // The returned array replaces the buffer and is filled again for the next chunk.
            complexChunkFrame = noiseCancel_stftProcessing.noiseCancel_fftFilter(complexChunkFrame);

            HanningWindow.applyInverseHanningWindow(complexChunkFrame);


            // Only the newest chunkSize samples are kept, which sit after the overlap in the
            // window, and none past shortLength. A result outside short range is clipped.
            for (int k = 0; k < chunkSize && i + k < shortLength; k++) {
                input[i + k + offset] = ShortArrayUtil.clipToShort(complexChunkFrame[k + overlappingSize].re());
            }
        }
    }

    /**
     * Uses the same chunking, overlap and write-back as cancelNoise but sends each window through
     * the loopback filter, and it updates the same history.
     */
    public void applyPhaseShift(short[] input, int offset, int shortLength) throws InterruptedException {
        if (shortLength > frameSize) {
            throw new IllegalArgumentException("short array length is greater than configured short frame size..!!");
        }

        for (int i = 0; i < frameSize - chunkSize + 1; i += chunkSize) {
            for (int j = 0; j < fftChunkSize; j++) {
                if (j < overlappingSize) {
                    complexChunkFrame[j] = new Complex(overlappingFrame[j], 0.0);
                } else {
                    if ((i + j - overlappingSize) >= shortLength) {
                        break;
                    }

                    if (j >= chunkSize) {
                        overlappingFrame[j - chunkSize] = input[i + j - overlappingSize + offset];
                    }

                    complexChunkFrame[j] = new Complex(input[i + j - overlappingSize + offset], 0.0);
                }

                if ((i + j - overlappingSize) >= shortLength) {
                    break;
                }
            }

            HanningWindow.applyHanningWindow(complexChunkFrame);

            complexChunkFrame = loopbackCancel_stftProcessing.loopbackCancel_fftFilter(complexChunkFrame);

            HanningWindow.applyInverseHanningWindow(complexChunkFrame);


            for (int k = 0; k < chunkSize && i + k < shortLength; k++) {
                input[i + k + offset] = ShortArrayUtil.clipToShort(complexChunkFrame[k + overlappingSize].re());
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReveAudioProcessor{");
        sb.append("\n\tframeSize=").append(frameSize);
        sb.append("\n\tchunkSize=").append(chunkSize);
        sb.append("\n\tfftChunkSize=").append(fftChunkSize);
        sb.append("\n\toverlappingSize=").append(overlappingSize);
        sb.append("\n}");
        return sb.toString();
    }

}
