/*
 * Converts a byte frame to shorts, interpolates RATIO output samples per input sample, and
 * converts the result back into a shared byte buffer. The single instance from getInstance carries
 * the last sample across calls, so frames need to arrive in order.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.utils.shortarray.ShortArrayUtil;

public class UpSampling {

    /**
     * Last input sample of the previous frame, starting at 0; interpolation for each new frame
     * begins from it.
     */
    short previousValue = 0;
    private static UpSampling instance;
    public static final int RATIO = 1;
    public byte[] upSampleByte = new byte[1920];
    public short[] upSampledShortBuffer = new short[960];
    public short[] encodeShortBuffer = new short[960];
    private int shortLen, len;

    public static UpSampling getInstance() {
        if (instance == null)
            instance = new UpSampling();
        return instance;
    }

    private void upSample() {
        int k = 0;
        // Runs over the frame's own shortLen samples.
        for (int i = 0; i < shortLen; i++) {
            short currentValue = encodeShortBuffer[i];
            double delta = (currentValue - previousValue) / (double) RATIO;
            for (int j = 0; j < RATIO; j++) {
                // With RATIO 1 only j=0 runs, writing previousValue, so the output is the input
                // shifted by one sample. For example, previous 0 and input 10, 20 give 0, 10 and
                // leave previousValue at 20.
                upSampledShortBuffer[k++] = (short) Math.round(previousValue + j * delta);
            }
            previousValue = currentValue;
        }
    }

    /**
     * shortLen*RATIO must stay within the 960-short and 1920-byte buffers, so input frames are
     * limited to 1920 bytes at RATIO 1.
     */
    public int applySampling(AudioFrameBytePacket inputFrame) {
        this.shortLen = ShortArrayUtil.convertByteToShort(inputFrame.data, 0,
                inputFrame.len, encodeShortBuffer, 0);
        upSample();
        this.len = ShortArrayUtil.convertShortToByte(upSampledShortBuffer, 0,
                shortLen * RATIO, upSampleByte, 0);
        // Returns the bytes written to upSampleByte, e.g. 1920 for a full frame.
        return len;
    }


}
