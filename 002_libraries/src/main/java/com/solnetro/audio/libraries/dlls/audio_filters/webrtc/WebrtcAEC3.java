/*
 * Wraps a native WebRTC echo-cancellation processor under an integer ID. The static block loads
 * the native libraries for the operating system once. The constructor creates native state,
 * initiate prepares it, and then captured samples go through processStream while played samples go
 * through feedPlayedData. close destroys the native state.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;
import com.solnetro.core.util.LibraryLoader;
import com.solnetro.utils.configuration.OSDetector;

import java.nio.file.Path;

public class WebrtcAEC3 implements AudioProcessorInterface {
    static {
        // On Windows both libraries go into one common directory, webrtc_apm before
        // webrtc_updated_agc_aec. On macOS and any other system only webrtc_apm is loaded.
        if(OSDetector.getOsType()== OSDetector.OsType.WINDOWS) {
            Path loadDir=LibraryLoader.createCommonDirectory();
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_apm",loadDir.toString());
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_updated_agc_aec", loadDir.toString());
        } else {
            LibraryLoader.loadLibrary("lib/audio/webrtc_apm");
        }
    }
    private native int createWebrtcAEC3(int classID,int echoReferenceChannel,int sampleRate);
    private native int initiateWebrtcAEC3(int classID);
    private native int processStreamWebrtcAEC3(int classID, short[] audioData,int offset,int len);
    private native int feedPlayedDataWebrtcAEC3(int classID, short[] audioData,int offset,int len);

    private native int destroyWebrtcAEC3(int classID);
    /**
     * Each wrapper class has its own counter, so IDs are unique only within this class, not across
     * the WebRTC wrappers.
     */
    private static int ID=0;
    private static synchronized int getNewID(){return ID++;}
    private int classID;
    public WebrtcAEC3(AudioProcessorGlobalConfig audioProcessorGlobalConfig){
        classID=getNewID();
        // The arguments are channels then sample rate, matching this native signature. The AGC2
        // and APM wrappers pass the two in the opposite order.
        createWebrtcAEC3(classID, audioProcessorGlobalConfig.getChannels(), audioProcessorGlobalConfig.getSampleRate());

    }
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.webrtcAEC3;
    }

    /**
     * Returning true marks this processor as one that takes played-back audio through
     * feedPlayedData.
     */
    @Override
    public boolean isEchoProcessing() {
        return true;
    }

    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {

    }

    /**
     * Unlike RNNoise, initiate here makes a real native call and returns its status.
     */
    @Override
    public int initiate() {
        return initiateWebrtcAEC3(classID);

    }

    @Override
    public int processStream(short[] inputData,int offset,int inputLength) {
        return processStreamWebrtcAEC3(classID, inputData,offset,inputLength);
    }

    /**
     * Passes played-back samples to the native instance under the same ID as processStream, so
     * both streams reach one shared native state.
     */
    @Override
    public int feedPlayedData(short[] inputData,int offset,int inputLength) {
        return feedPlayedDataWebrtcAEC3(classID, inputData, offset, inputLength);
    }

    @Override
    public int close() {
        return destroyWebrtcAEC3(classID);
    }
}
