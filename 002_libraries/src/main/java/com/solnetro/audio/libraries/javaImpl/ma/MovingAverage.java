/*
 * Smooths 16-bit samples in place as an audio processor. processStream runs a three-point moving
 * average whose last two input samples carry across calls, so consecutive frames are filtered as
 * one stream. Samples are averaged in array order whatever the channel count. The remaining
 * interface methods do nothing or return fixed values.
 */
package com.solnetro.audio.libraries.javaImpl.ma;

import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;

public class MovingAverage implements AudioProcessorInterface {

    /**
     * These hold the previous two input samples, not outputs. Both start at 0, so the first two
     * outputs of a new instance average in zeros.
     */
    private int prev1, prev2, cur;

    double avg;

    private int sampleRate;

    private int channels;


    public MovingAverage(AudioProcessorGlobalConfig audioProcessorGlobalConfig) {
        sampleRate = audioProcessorGlobalConfig.getSampleRate();
        channels = audioProcessorGlobalConfig.getChannels();
    }

    /**
     * Moving average filter is a smoothing filter, which is applied on the time domain signal.
     * Each sample is replaced by the average of itself and the two previous samples,
     * which acts as a low pass filter: noise is reduced at the cost of reduction in signal bandwidth.
     */
    public void applyMovingAverageFilter(short[] inputData, int inputOffset, int frameLength) {
        for (int i = 0; i < frameLength; ++i) {
            cur = inputData[i + inputOffset];
            // With prev2 0, prev1 3 and cur 6 the average is 3.0. An average of three shorts
            // always fits back in a short.
            avg = (prev1 + prev2 + cur) / 3.0;
            prev2 = prev1;
            prev1 = cur;
            // The cast truncates toward zero, so -2.67 becomes -2.
            inputData[i + inputOffset] = (short)avg;
        }
    }

    /**
     * Stateless weighted smoothing over up to 19 taps around each sample. The weight rises by 0.1
     * for each in-range tap, starting at 0.1. Each product is truncated into the int sum, and the
     * sum is then divided by 10.
     */
    public static void applyMovingAverageFilter_test(short[] inputData, int inputOffset, int frameLength) {

        int window_size = 20;
        int left_right_side = (window_size/2);
        double incremeantal = ((double)1)/left_right_side;

        short[] outputData = new short[frameLength];
        // weights grow linearly across the window
        for (int i = 0; i < frameLength; ++i) {
            int sum = 0;
            double increment = incremeantal;
            for (int j = i - (left_right_side - 1); j <= i + (left_right_side - 1); ++j) {
                if (j >= 0 && (j + inputOffset) < (inputData.length)) {
                    sum += inputData[j + inputOffset] * increment;
                    increment += incremeantal;
                }
            }
            outputData[i] = (short) (sum / left_right_side);
        }

        // Copying back only after all outputs are computed keeps every window reading unsmoothed
        // input.
        System.arraycopy(outputData, 0, inputData, inputOffset, frameLength);
    }

    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.MA;
    }

    @Override
    public boolean isEchoProcessing() {
        return false;
    }

    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {

    }

    @Override
    public int initiate() {
        return 1;
    }

    @Override
    public int processStream(short[] input, int offset, int length) {
        // Any exception, such as an offset and length past the array end, becomes -1. Samples
        // already replaced before the exception stay replaced.
        try{
            applyMovingAverageFilter(input, offset, length);
            return 1;
        }catch (Exception e){
            return -1;
        }
    }


    @Override
    public int feedPlayedData(short[] inputData, int offset, int inputLength) {
        return 1;
    }

    @Override
    public int close() {
        return 1;
    }

}
