package com.solnetro.audio.middleware.server;

import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.model.AudioFrameShort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Mixes up to five participant frames into an optional total mix plus, for PSTN participants, a
 * mix of everyone else. Each mix is rescaled to the mean power of its sources.
 */
public class ServerAudioRmsMixer {

    private final int shortFrameLen;
    private final int MAX_PARTICIPANT_IN_MIXING = 5;
    private long totalRMS_currentParticipant, mixedRMS;
    private double lambda;
    /**
     * int accumulators hold sums beyond short range, e.g. five full-scale samples give 5 * 32767 =
     * 163835.
     */
    private final int[] totalMixer;
    private final int[] participantTrueMix;
    private final long[] sumOfSquaredAmplitudeParticipantList;
    private long total_sumOfSquaredAmplitude_allParticipants =0L;

    public ServerAudioRmsMixer(int shortFrameLen){
        this.shortFrameLen = shortFrameLen;
        this.totalMixer = new int[shortFrameLen];
        this.participantTrueMix = new int[shortFrameLen];
        this.sumOfSquaredAmplitudeParticipantList = new long[MAX_PARTICIPANT_IN_MIXING];
    }

    /**
     * outputList[i] receives participant i's mix and outputList[topN] the total mix. Inputs are
     * read from index 0, while outputs start at outOffset. Returns shortFrameLen, or 0 when the
     * arguments are rejected.
     */
    public int doServerMixing(AudioFrameShort[] shortFrameList,
                               int topN_participants,
                               short[][] outputList,
                               int outOffset,
                               AudioProcessorEngine audioProcessorEngine,
                               boolean isTotalMixedStreamNeeded) throws IOException {
        // Only the length of outputList[0] is checked against outOffset + shortFrameLen.
        if (topN_participants < 1 || topN_participants > MAX_PARTICIPANT_IN_MIXING || outOffset+shortFrameLen > outputList[0].length) {
            return 0;
        }
        if (topN_participants == 1 && isTotalMixedStreamNeeded) {
            // A single participant is the whole mix
            System.arraycopy(shortFrameList[0].data,0,outputList[topN_participants],outOffset,shortFrameLen);
            // Row 0 is left untouched in this case.
            return shortFrameLen;
        }

        // Reset totalMixer and accumulator for new mixing operation
        Arrays.fill(totalMixer, 0);
        total_sumOfSquaredAmplitude_allParticipants = 0L;


        final float inv_topN = 1.0f / topN_participants;
        // For one participant this is float Infinity, not an exception. That case's only
        // individual mix is silent, so the value is never used.
        final float inv_topN_1 = 1.0f / (topN_participants - 1);




        // Pass 1: Calculate totalMixer and total_sumOfSquaredAmplitude_allParticipants
        for (int j = 0; j < topN_participants; j++) {
            short[] audioFrameShortData = shortFrameList[j].data;
            long sum = 0;
            for (int i = 0; i < shortFrameLen; i++) {
                short a = audioFrameShortData[i];
                totalMixer[i] += a;
                // a * a is computed in int, and its maximum 32768 * 32768 = 1073741824 still fits.
                sum += a * a;
            }
            sumOfSquaredAmplitudeParticipantList[j] = sum;
            total_sumOfSquaredAmplitude_allParticipants += sum;
        }

        // Calculate total mixed stream if needed
        if (isTotalMixedStreamNeeded) {
            short[] audioFrame_mixOutput = outputList[topN_participants];
            mixedRMS = 0L; // Use long for sum of squares

            for (int i = 0; i < shortFrameLen; i++) {
                int val = totalMixer[i]; // val is the int mix sum
                // Widened before squaring because 163835 squared, about 2.7e10, exceeds int.
                mixedRMS += (long) val * val;
            }

            if (mixedRMS <= 0L) { // Guard against division by zero and if audio is silent
                // Stream is silent: only this frame's range is zeroed, and the two-participant and
                // PSTN mixes below are still made.
                Arrays.fill(audioFrame_mixOutput, outOffset, outOffset + shortFrameLen, (short) 0);
            } else {
                // Example: two identical inputs, each with sum of squares S, give a mix power of 4S.
                // Then lambda = sqrt(2S / 4S / 2) = 0.5, so the output equals one input.
                float inv_mixedRms = 1.0f / mixedRMS;
                // Gain that scales the mix to the mean power of the participants
                final float lambda_ = (float) Math.sqrt(total_sumOfSquaredAmplitude_allParticipants * inv_mixedRms * inv_topN);

                for (int i = 0; i < shortFrameLen; i++) {
                    // The float product is truncated toward zero, then clipped to short range.
                    final int scaled = (int) (totalMixer[i] * lambda_);
                    audioFrame_mixOutput[outOffset + i] = clipToShort(scaled);
                }
                if (audioProcessorEngine != null) {
                    audioProcessorEngine.applyAudioFilterTo_audioShorts(audioFrame_mixOutput, outOffset, shortFrameLen);
                }
            }
        }


        // Both rows are written here even for non-PSTN clients, unlike the general case.
        if (topN_participants==2) {
            // With two participants each one simply hears the other
            System.arraycopy(shortFrameList[0].data,0,outputList[1],outOffset,shortFrameLen);
            System.arraycopy(shortFrameList[1].data,0,outputList[0],outOffset,shortFrameLen);
            return shortFrameLen;
        }

        // General case: for each participant, calculate their individual stream
        // by subtracting their audio from the totalMixer and renormalizing.
        for (short i = 0; i < topN_participants; i++) {
            AudioFrameShort audioFrame_input = shortFrameList[i];
            if (!audioFrame_input.isPstnClient) continue; // Only PSTN clients get an individual mix

            short[] audioShortInputData = audioFrame_input.data;
            short[] audioShortOutputData = outputList[i];

            // Sum of squares of the other participants
            totalRMS_currentParticipant = total_sumOfSquaredAmplitude_allParticipants - sumOfSquaredAmplitudeParticipantList[i];

            mixedRMS = 0L; // Reset for this participant's specific mix calculation

            // participantTrueMix is an intermediate array to store (totalMixer[k] - audioShortInputData[k])
            for (short j = 0; j < shortFrameLen; j++) {
                int val = totalMixer[j] - audioShortInputData[j];
                participantTrueMix[j] = val;
                // Accumulate sum of squares of (totalMixer - input)
                mixedRMS += (long) val * val;
            }

            if (mixedRMS == 0L) { // Guard against division by zero or if the mix is silent
                // Only this frame's range is zeroed.
                Arrays.fill(audioShortOutputData, outOffset, outOffset + shortFrameLen, (short) 0);
                continue;
            }

            // The divisor topN - 1 is the number of other participants in this mix.
            float inv_mixedRms = 1.0f / mixedRMS;
            // Gain that scales the mix to the mean power of the other participants
            final float lambda_ = (float) Math.sqrt(totalRMS_currentParticipant * inv_mixedRms * inv_topN_1);


            for (int j = 0; j < shortFrameLen; j++) {
                final int scaled = (int) (participantTrueMix[j] * lambda_);
                audioShortOutputData[outOffset + j] = clipToShort(scaled);
            }

            if (audioProcessorEngine != null) {
                audioProcessorEngine.applyAudioFilterTo_audioShorts(audioShortOutputData, outOffset, shortFrameLen);
            }

        }
        return shortFrameLen;
    }

    // Helper function for clipping
    private static short clipToShort(int val) {
        // Saturates instead of wrapping, so 40000 becomes 32767.
        return (short) ((val > Short.MAX_VALUE) ? Short.MAX_VALUE :
                (val < Short.MIN_VALUE) ? Short.MIN_VALUE : val);
    }

}
