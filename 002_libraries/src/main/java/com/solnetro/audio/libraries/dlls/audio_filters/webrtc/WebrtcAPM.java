/*
 * Wraps a native WebRTC audio processing pipeline keyed by an integer ID, covering gain control,
 * noise suppression, echo cancellation, high-pass filtering and transient suppression. The
 * constructor creates native state from the sample rate and channel count. setParameter pushes
 * thirteen values from a WebrtcApmConfig, or a single value by ID through the public overload.
 * initiate prepares the state. processStream takes captured samples and feedPlayedData takes
 * played-back ones. close destroys the native state.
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

public class WebrtcAPM implements AudioProcessorInterface {

    static {
        // Library loading matches WebrtcAEC3: two libraries on Windows, only webrtc_apm on macOS
        // and on other systems.
        if(OSDetector.getOsType()== OSDetector.OsType.WINDOWS) {
            Path loadDir=LibraryLoader.createCommonDirectory();
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_apm",loadDir.toString());
            LibraryLoader.loadDependentLibrary("lib/audio/webrtc_updated_agc_aec", loadDir.toString());
        } else {
            LibraryLoader.loadLibrary("lib/audio/webrtc_apm");
        }
    }
    private native int createWebrtcAPM(int classID,int sampleRate,int echoReferenceChannel);
    private native int setParameterWebrtcAPM(int classID,int parameterID,float parameterValue);
    private native int initiateWebrtcAPM(int classID);
    private native int processStreamWebrtcAPM(int classID, short[] audioData,int offset,int len);
    private native int feedPlayedDataWebrtcAPM(int classID, short[] audioData,int offset,int len);
    private native int destroyWebrtcAPM(int classID);
    private static int ID=0;
    /**
     * IDs come from a per-class synchronized counter, so two instances never share native state
     * even when built concurrently.
     */
    private static synchronized int getNewID(){return ID++;}
    private int classID;
    public WebrtcAPM(AudioProcessorGlobalConfig audioProcessorGlobalConfig){
        classID=getNewID();
        // The arguments are sample rate then channels, matching createWebrtcAPM and the AGC2
        // wrapper but not AEC3.
        createWebrtcAPM(classID, audioProcessorGlobalConfig.getSampleRate(), audioProcessorGlobalConfig.getChannels());

    }
    /**
     * This overload is public, unlike the private one in WebrtcAGC2, so a caller can change a
     * single value by ID without building a full config. The native return code is dropped.
     */
    public void setParameter(int parameterID,float parameterVale){
        setParameterWebrtcAPM(classID,parameterID,parameterVale);
    }
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType() {
        return AudioLibDesktopProcessorTypesInterface.webrtcAPM;
    }

    /**
     * Returning true tells callers to send played-back audio through feedPlayedData.
     */
    @Override
    public boolean isEchoProcessing() {
        return true;
    }

    /**
     * Returns the native initiation status directly.
     */
    @Override
    public int initiate() {
        return initiateWebrtcAPM(classID);
    }

    @Override
    public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {
        // Needs a WebrtcApmConfig; any other config type throws ClassCastException. IDs 1 to 6 are
        // the WebrtcAgc2Config constants, and the others are named in WebrtcApmConfig.
        setParameter(WebrtcApmConfig.PARAM_GAIN_CONTROLLER2_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getGainController2Enabled());
        // The two enable flags are sent before the AGC2 tuning values. Each call goes out
        // separately, in source order.
        setParameter(WebrtcApmConfig.PARAM_GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getGainController2AdaptiveDigitalEnabled());
        // The AGC2 values reuse the IDs from WebrtcAgc2Config, so changing those constants also
        // changes what this wrapper sends.
        setParameter(WebrtcAgc2Config.PARAM_VAD_PROBABILITY_ATTACK,((WebrtcApmConfig) audioProcessorConfigInterface).getVadProbabilityAttack());
        setParameter(WebrtcAgc2Config.PARAM_LEVEL_ESTIMATOR_ADJACENT_SPEECH_FRAMES_THRESHOLD,((WebrtcApmConfig) audioProcessorConfigInterface).getLevelEstimatorAdjacentSpeechFramesThreshold());
        setParameter(WebrtcAgc2Config.PARAM_EXTRA_SATURATION_MARGIN_DB,((WebrtcApmConfig) audioProcessorConfigInterface).getExtraSaturationMarginDb());
        setParameter(WebrtcAgc2Config.PARAM_GAIN_APPLIER_ADJACENT_SPEECH_FRAMES_THRESHOLD,((WebrtcApmConfig) audioProcessorConfigInterface).getGainApplierAdjacentSpeechFrameThreshold());
        setParameter(WebrtcAgc2Config.PARAM_MAX_GAIN_CHANGE_DB_PER_SECOND,((WebrtcApmConfig) audioProcessorConfigInterface).getMaxGainChangeDbPerSecond());
        setParameter(WebrtcAgc2Config.PARAM_MAX_OUTPUT_NOISE_LEVEL_DBFS,((WebrtcApmConfig) audioProcessorConfigInterface).getMaximumOutputNoiseLevelDbfs());
        // The remaining five calls cover noise suppression, echo cancellation, high-pass and
        // transient settings, all using IDs defined in WebrtcApmConfig.
        setParameter(WebrtcApmConfig.PARAM_NOISE_SUPPRESSION_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getNoiseSuppressionEnabled());
        setParameter(WebrtcApmConfig.PARAM_NOISE_SUPPRESSION_LEVEL_K_LOW,((WebrtcApmConfig) audioProcessorConfigInterface).getNoiseSuppressionLevelKLow());
        setParameter(WebrtcApmConfig.PARAM_ECHO_CANCELLER_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getEchoCancellerEnabled());
        setParameter(WebrtcApmConfig.PARAM_HIGH_PASS_FILTER_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getHighPassFilterEnabled());
        setParameter(WebrtcApmConfig.PARAM_TRANSIENT_SUPPRESSION_ENABLED,((WebrtcApmConfig) audioProcessorConfigInterface).getTransientSuppressionEnabled());
    }

    /**
     * Hands captured samples to the native pipeline under this instance's ID and returns its
     * status.
     */
    @Override
    public int processStream(short[] inputData,int offset,int inputLength) {
        return processStreamWebrtcAPM(classID, inputData, offset, inputLength);
    }

    /**
     * Played-back samples reach the same native instance as processStream, which is what
     * isEchoProcessing returning true refers to.
     */
    @Override
    public int feedPlayedData(short[] inputData,int offset,int inputLength) {
        return feedPlayedDataWebrtcAPM(classID,inputData,offset,inputLength);
    }

    /**
     * Returns the native destroy status. classID stays set, so the instance should not be used
     * again.
     */
    @Override
    public int close() {
        return destroyWebrtcAPM(classID);
    }
}
