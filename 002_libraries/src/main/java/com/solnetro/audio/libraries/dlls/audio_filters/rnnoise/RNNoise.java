/*
 * Wraps a native noise-suppression library that keeps its state under an integer ID. The
 * constructor takes a fresh ID and creates native state for the global sample rate, channel count
 * and model path. processStream then hands sample ranges to that state, and close destroys it. The
 * library loads once per class in the static block, before any instance exists.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.rnnoise;

import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;
import com.solnetro.core.util.LibraryLoader;

public class RNNoise implements AudioProcessorInterface {
    /**
     * Field initializers run before the constructor body, so the model path is already resolved
     * when the constructor passes it to createRNNoise.
     */
    private String modelPath = LibraryLoader.getModelPath("lib/audio/rnn_filters");
    static {
        LibraryLoader.loadLibrary("lib/audio/rnn_filters");
    }
    private native int createRNNoise(int classID,int rate,int channelNumber,String modelPath);
    private native int processStreamRNNoise(int classID, short[] audioData,int offset,int len);
    private native int destroyRNNoise(int classID);
    /**
     * A static counter shared by all instances hands out IDs. The synchronized getter gives
     * concurrent constructors distinct values, and IDs are never reused after close.
     */
    private static int ID=0;
    private static synchronized int getNewID(){return ID++;}
    private int classID;
    public RNNoise(AudioProcessorGlobalConfig audioProcessorGlobalConfig){
        classID=getNewID();
        createRNNoise(classID, audioProcessorGlobalConfig.getSampleRate(), audioProcessorGlobalConfig.getChannels(), modelPath);

    }
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.rnnNS;
    }

    @Override
    public boolean isEchoProcessing() {
        return false;
    }

    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {

    }

    /**
     * Returns 1 without any native call, because all native setup already happened in the
     * constructor.
     */
    @Override
    public int initiate() {
        return 1;
    }

    @Override
    public int processStream(short[] inputData,int offset,int inputLength) {
        return processStreamRNNoise(classID, inputData, offset, inputLength);
    }

    /**
     * Played-back audio is not used: the data is dropped and 1 is returned, which matches
     * isEchoProcessing returning false.
     */
    @Override
    public int feedPlayedData(short[] inputData,int offset,int inputLength) {
        return 1;
    }

    /**
     * Native state is freed but classID is kept, so this instance should not be used for
     * processing afterwards.
     */
    @Override
    public int close() {
        return destroyRNNoise(classID);
    }
}
