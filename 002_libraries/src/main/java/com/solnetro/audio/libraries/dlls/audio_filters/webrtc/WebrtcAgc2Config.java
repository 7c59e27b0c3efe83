/*
 * Holds six gain-control tuning values with defaults, plus fixed numeric IDs 1 to 6. WebrtcAGC2
 * and WebrtcAPM use these IDs when they push each value to native code through a single parameter
 * setter. The config only stores values: nothing reaches native code until a wrapper's
 * setParameter reads it.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;

public class WebrtcAgc2Config implements AudioProcessorConfigInterface {
    /**
     * WebrtcAPM sends these IDs through the same native setter as the IDs in WebrtcApmConfig, so
     * any new or changed ID here must not collide with those.
     */
    public static final int PARAM_VAD_PROBABILITY_ATTACK=1;
    public static final int PARAM_LEVEL_ESTIMATOR_ADJACENT_SPEECH_FRAMES_THRESHOLD=2;
    public static final int PARAM_EXTRA_SATURATION_MARGIN_DB=3;
    public static final int PARAM_GAIN_APPLIER_ADJACENT_SPEECH_FRAMES_THRESHOLD=4;
    public static final int PARAM_MAX_GAIN_CHANGE_DB_PER_SECOND=5;
    public static final int PARAM_MAX_OUTPUT_NOISE_LEVEL_DBFS=6;
    /**
     * Defaults apply until a setter changes them. None of the setters check ranges.
     */
    private float vadProbabilityAttack=0.6f;
    /**
     * The integer thresholds are sent to native code as floats, so a value of 3 arrives as 3.0f.
     */
    private int levelEstimatorAdjacentSpeechFramesThreshold=3;
    private float extraSaturationMarginDb=5;
    private int gainApplierAdjacentSpeechFrameThreshold=1;
    private float maxGainChangeDbPerSecond=2f;
    /**
     * The default output noise ceiling is -75 dBFS. dBFS values are 0 or below, so a positive
     * value here would be above full scale.
     */
    private float maximumOutputNoiseLevelDbfs=-75;

    public float getVadProbabilityAttack() {
        return vadProbabilityAttack;
    }

    /**
     * Setting a value after a wrapper's setParameter has already run changes nothing natively
     * until setParameter is called again with this config.
     */
    public void setVadProbabilityAttack(float vadProbabilityAttack) {
        this.vadProbabilityAttack = vadProbabilityAttack;
    }

    public int getLevelEstimatorAdjacentSpeechFramesThreshold() {
        return levelEstimatorAdjacentSpeechFramesThreshold;
    }

    public void setLevelEstimatorAdjacentSpeechFramesThreshold(int levelEstimatorAdjacentSpeechFramesThreshold) {
        this.levelEstimatorAdjacentSpeechFramesThreshold = levelEstimatorAdjacentSpeechFramesThreshold;
    }

    public float getExtraSaturationMarginDb() {
        return extraSaturationMarginDb;
    }

    public void setExtraSaturationMarginDb(float extraSaturationMarginDb) {
        this.extraSaturationMarginDb = extraSaturationMarginDb;
    }

    public int getGainApplierAdjacentSpeechFrameThreshold() {
        return gainApplierAdjacentSpeechFrameThreshold;
    }

    public void setGainApplierAdjacentSpeechFrameThreshold(int gainApplierAdjacentSpeechFrameThreshold) {
        this.gainApplierAdjacentSpeechFrameThreshold = gainApplierAdjacentSpeechFrameThreshold;
    }

    public float getMaxGainChangeDbPerSecond() {
        return maxGainChangeDbPerSecond;
    }

    public void setMaxGainChangeDbPerSecond(float maxGainChangeDbPerSecond) {
        this.maxGainChangeDbPerSecond = maxGainChangeDbPerSecond;
    }

    public float getMaximumOutputNoiseLevelDbfs() {
        return maximumOutputNoiseLevelDbfs;
    }

    public void setMaximumOutputNoiseLevelDbfs(float maximumOutputNoiseLevelDbfs) {
        this.maximumOutputNoiseLevelDbfs = maximumOutputNoiseLevelDbfs;
    }
}
