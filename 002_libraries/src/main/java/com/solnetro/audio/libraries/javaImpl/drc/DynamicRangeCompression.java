/*
 * Compresses 16-bit samples in place. A nonzero sample whose level, in dB relative to 32768, is
 * above threshold keeps threshold plus its excess divided by ratio. setParameter supplies
 * threshold and ratio from a DynamicRangeCompressionConfig and has to run before processStream,
 * because both are zero until then. initiate, feedPlayedData and close do no work and report 1.
 */
package com.solnetro.audio.libraries.javaImpl.drc;

import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;

public class DynamicRangeCompression implements AudioProcessorInterface {
    private int sampleRate, channels;
    private double threshold;
    private double ratio;

    public DynamicRangeCompression(AudioProcessorGlobalConfig audioProcessorGlobalConfig) {
        sampleRate = audioProcessorGlobalConfig.getSampleRate();
        channels = audioProcessorGlobalConfig.getChannels();
    }
  
    private double amplitudeTodB(double amplitude) {
        return 20.0 * Math.log10(Math.abs(amplitude / 32768.0)); // Convert to decibels
    }

    private double dBToAmplitude(double db) {
        return Math.pow(10.0, db / 20.0); // Convert dB back to amplitude
    }
    private int sign(double val) {
        if (val < 0) {
            return -1;
        }
        return 1;
    }
    /**
     * Example with threshold -10 and ratio 2: a sample at -4 dB moves to -7 dB, which is amplitude
     * 0.447. It is written as about 14636, with the sign of the input.
     */
    public void applyDynamicRangeCompression(short[] encodeShortBuffer,int inputOffset, int inputLength) {
        for (int i = 0; i < inputLength; i++) {
            short val =  encodeShortBuffer[inputOffset + i];
            // Zero has no finite dB level, so it is left as is.
            if(val==0) continue;
            double db = amplitudeTodB(val);
            if(db<=threshold) continue;
            double newdB = threshold + (db - threshold) / ratio;
            // Convert back to amplitude
            double newAmplitude = dBToAmplitude(newdB);
           encodeShortBuffer[inputOffset + i] = (short) (sign(val) * newAmplitude * 32767);
        }

    }
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.DRC;
    }

    @Override
    public boolean isEchoProcessing() {
        return false;
    }

    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {
        // Any other config type throws ClassCastException here.
        threshold = ((DynamicRangeCompressionConfig) audioProcessorConfigInterface).getThreshold();
        ratio = ((DynamicRangeCompressionConfig) audioProcessorConfigInterface).getRatio();
    }

    @Override
    public int initiate() {
        return 1;
    }

    @Override
    public int processStream(short[] in, int offset, int inputLength) {
       // Any exception, such as offset plus length running past the end of the array, yields -1
       // instead of propagating.
       try {
           applyDynamicRangeCompression(in,offset,inputLength);
       }catch (Exception e){
           return -1;
       }
        return 1;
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
