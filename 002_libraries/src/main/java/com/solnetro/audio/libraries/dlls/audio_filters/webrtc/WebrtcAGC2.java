/*
 * Wraps a native WebRTC gain-control processor keyed by an integer ID. The constructor creates
 * native state from the global sample rate and channel count. setParameter pushes six tuning
 * values from a WebrtcAgc2Config, initiate prepares the state, processStream handles captured
 * samples and close destroys it. The class takes no played-back audio.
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

public class WebrtcAGC2 implements AudioProcessorInterface {
    static {
        // Windows loading matches the other WebRTC wrappers. On macOS this class loads no library
        // itself, and on other systems it loads webrtc_apm.
        if(OSDetector.getOsType()== OSDetector.OsType.WINDOWS) {
            // On Windows both libraries go into one common directory, in the same order the AEC3
            // and APM wrappers use.
            Path loadDir=LibraryLoader.createCommonDirectory();
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_apm",loadDir.toString());
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_updated_agc_aec", loadDir.toString());
        } else if(OSDetector.getOsType()== OSDetector.OsType.MAC_OS) {

        } else {
            LibraryLoader.loadLibrary("lib/audio/webrtc_apm");
        }
    }
    /**
     * The native signature takes the sample rate before the channel count, the reverse of the AEC3
     * wrapper.
     */
    private native int createWebrtcAGC2(int classID,int sampleRate,int echoReferenceChannel);
    private native int setParameterWebrtcAGC2(int classID,int parameterID,float parameterValue);
    private native int initiateWebrtcAGC2(int classID);
    private native int processStreamWebrtcAGC2(int classID, short[] audioData,int offset,int len);
    private native int destroyWebrtcAGC2(int classID);
    private static int ID=0;
    /**
     * This counter is separate from the ones in the other wrappers, so the same ID values also
     * appear in those classes.
     */
    private static synchronized int getNewID(){return ID++;}
    private int classID;
    public WebrtcAGC2(AudioProcessorGlobalConfig audioProcessorGlobalConfig){
        classID=getNewID();
        createWebrtcAGC2(classID, audioProcessorGlobalConfig.getSampleRate(), audioProcessorGlobalConfig.getChannels());

    }
    /**
     * Private helper that sends one ID and value pair to the native instance. The native return
     * code is dropped.
     */
    private void setParameter(int parameterID,float parameterVale){
        setParameterWebrtcAGC2(classID,parameterID,parameterVale);
    }
    /**
     * Casts the config to WebrtcAgc2Config once per value. Any other type throws
     * ClassCastException on the first line, and null throws NullPointerException when the first
     * getter runs. Integer fields are widened to float, so the default threshold of 3 is sent as
     * 3.0f. The values are read only when this method runs, so later changes to the config object
     * have no effect until it is called again.
     */
    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {
        setParameter(WebrtcAgc2Config.PARAM_VAD_PROBABILITY_ATTACK,((WebrtcAgc2Config) audioProcessorConfigInterface).getVadProbabilityAttack());
        setParameter(WebrtcAgc2Config.PARAM_LEVEL_ESTIMATOR_ADJACENT_SPEECH_FRAMES_THRESHOLD,((WebrtcAgc2Config) audioProcessorConfigInterface).getLevelEstimatorAdjacentSpeechFramesThreshold());
        setParameter(WebrtcAgc2Config.PARAM_EXTRA_SATURATION_MARGIN_DB,((WebrtcAgc2Config) audioProcessorConfigInterface).getExtraSaturationMarginDb());
        setParameter(WebrtcAgc2Config.PARAM_GAIN_APPLIER_ADJACENT_SPEECH_FRAMES_THRESHOLD,((WebrtcAgc2Config) audioProcessorConfigInterface).getGainApplierAdjacentSpeechFrameThreshold());
        setParameter(WebrtcAgc2Config.PARAM_MAX_GAIN_CHANGE_DB_PER_SECOND,((WebrtcAgc2Config) audioProcessorConfigInterface).getMaxGainChangeDbPerSecond());
        setParameter(WebrtcAgc2Config.PARAM_MAX_OUTPUT_NOISE_LEVEL_DBFS,((WebrtcAgc2Config) audioProcessorConfigInterface).getMaximumOutputNoiseLevelDbfs());
    }
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.webrtcAGC2;
    }

    /**
     * Returns false because this wrapper has no native call for played-back audio.
     */
    @Override
    public boolean isEchoProcessing() {
        return false;
    }

    @Override
    public int initiate() {
        return initiateWebrtcAGC2(classID);

    }

    @Override
    public int processStream(short[] inputData,int offset,int inputLength) {
        return processStreamWebrtcAGC2(classID, inputData,offset,inputLength);
    }

    /**
     * Played-back data is dropped and 1 is returned, consistent with isEchoProcessing returning
     * false.
     */
    @Override
    public int feedPlayedData(short[] inputData,int offset,int inputLength) {
        return 1;
    }

    /**
     * Returns the native destroy status. classID is kept afterwards, so the instance should not be
     * processed again.
     */
    @Override
    public int close() {
        return destroyWebrtcAGC2(classID);
    }
}
