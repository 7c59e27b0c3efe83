/*
 * Mixes several participants' 16-bit PCM frames sample by sample into one frame, either as bytes
 * for client playback or as shorts for server routing. A single frame is passed through unchanged.
 * With two or more frames, each sample is normalised to [-1, 1), the samples are summed across
 * participants, and the sum is scaled so that its RMS equals the RMS of all input samples
 * together. The fields from totalParticipants down are scratch values that each call overwrites,
 * so calls on one instance must not overlap.
 */
package com.solnetro.audio.middleware.client.mixAndServePlayableData;

import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.utils.shortarray.ShortArrayUtil;

import java.util.ArrayList;

public class ClientAudioRmsMixer {
    private int shortFrameLen;
    private double[] trueMixer;
    private short[] mixedShortBuffer;

    /**
     * shortFrameLen fixes how many samples are mixed. When two or more frames are mixed, each
     * frame's data must hold at least that many.
     */
    public ClientAudioRmsMixer(int shortFrameLen) {
        this.shortFrameLen = shortFrameLen;
        trueMixer = new double[shortFrameLen];
        mixedShortBuffer = new short[shortFrameLen];
    }

    private int totalParticipants;

    private double normalizedAmplitude;
    private double sum;
    private double mixedRMS;
    private double inputRMS;
    private double lambda;

    /**
     * Example: two frames that both hold 16384 in every sample normalise to 0.5 each. inputRMS is
     * 0.5, each sum is 1.0 and mixedRMS is 1.0, so lambda is 0.5 and every output sample is 1.0 *
     * 0.5 * 32767 = 16383.
     */
    public int doClientMixing(ArrayList<AudioFrameShort> shortFrameList, byte[] output, int outOffset) {
        if (shortFrameList.isEmpty())
            return 0;
        // A single frame uses its own len rather than shortFrameLen, so it may be shorter than a
        // mixed frame.
        if (shortFrameList.size() == 1) {
            // the frame holds shorts, so it has to be converted into the byte output
            return ShortArrayUtil.convertShortToByte(shortFrameList.get(0).data, 0, shortFrameList.get(0).len,
                    output, outOffset);
        }

        totalParticipants = shortFrameList.size();
        mixedRMS = 0;
        inputRMS = 0;
        for (int i = 0; i < shortFrameLen; i++) {
            sum = 0;
            for (int j = 0; j < totalParticipants; j++) {
                // Dividing by 32768 maps -32768 to -1.0 and 16384 to 0.5.
                normalizedAmplitude = (double) shortFrameList.get(j).data[i] / (Short.MAX_VALUE + 1);
                inputRMS = inputRMS + Math.pow(normalizedAmplitude, 2);
                sum = sum + normalizedAmplitude;
            }
            trueMixer[i] = sum;
            mixedRMS = mixedRMS + Math.pow(sum, 2);
        }

        // The mean of the squares is taken over every sample of every participant, so it is the
        // level of a typical single input.
        inputRMS = Math.sqrt(inputRMS / (totalParticipants * shortFrameLen));
        mixedRMS = Math.sqrt(mixedRMS / shortFrameLen);

        // scale the mix so its RMS matches the RMS of the inputs
        lambda = inputRMS / mixedRMS;

        for (int j = 0; j < shortFrameLen; j++) {
            mixedShortBuffer[j] = (short) (trueMixer[j] * lambda * Short.MAX_VALUE);
        }
        // outOffset is a byte offset into output, as for a single frame
        return ShortArrayUtil.convertShortToByte(mixedShortBuffer, 0, shortFrameLen, output, outOffset);
    }

    /**
     * Writes shorts straight into output, so outOffset counts shorts here, not bytes.
     */
    public int doServerMixAndRoute(ArrayList<AudioFrameShort> shortFrameList, short[] output, int outOffset) {
        if (shortFrameList.isEmpty())
            return 0;
        if (shortFrameList.size() == 1) {
            // System.arraycopy throws IndexOutOfBoundsException if len samples do not fit after
            // outOffset.
            System.arraycopy(shortFrameList.get(0).data, 0, output, outOffset, shortFrameList.get(0).len);
            return shortFrameList.get(0).len;
        }

        totalParticipants = shortFrameList.size();
        mixedRMS = 0;
        inputRMS = 0;
        for (int i = 0; i < shortFrameLen; i++) {
            sum = 0;
            for (int j = 0; j < totalParticipants; j++) {
                normalizedAmplitude = (double) shortFrameList.get(j).data[i] / (Short.MAX_VALUE + 1);
                inputRMS = inputRMS + Math.pow(normalizedAmplitude, 2);
                sum = sum + normalizedAmplitude;
            }
            trueMixer[i] = sum;
            mixedRMS = mixedRMS + Math.pow(sum, 2);
        }

        inputRMS = Math.sqrt(inputRMS / (totalParticipants * shortFrameLen));
        mixedRMS = Math.sqrt(mixedRMS / shortFrameLen);

        lambda = inputRMS / mixedRMS;

        for (int j = 0; j < shortFrameLen; j++) {
            // Samples that would fall past the end of output are dropped. The method returns
            // shortFrameLen whether or not every sample fitted.
            if (outOffset + j < output.length)
                output[outOffset + j] = (short) (trueMixer[j] * lambda * Short.MAX_VALUE);
            else
                break;
        }
        return shortFrameLen;
    }
}
