package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;

/**
 * Config class for webrtc APM
 */
public class WebrtcApmConfig implements AudioProcessorConfigInterface {
    /**
     * Parameter ids run from 1 to 30 with no gaps and none at 0, and each names one field below. A
     * new parameter needs an unused number, because two fields sharing an id could not be told
     * apart by it. Field order below does not follow this numbering, so match ids by name.
     */
    public static final int PARAM_VAD_PROBABILITY_ATTACK = 1;
    public static final int PARAM_LEVEL_ESTIMATOR_ADJACENT_SPEECH_FRAMES_THRESHOLD = 2;
    public static final int PARAM_EXTRA_SATURATION_MARGIN_DB = 3;
    public static final int PARAM_GAIN_APPLIER_ADJACENT_SPEECH_FRAMES_THRESHOLD = 4;
    public static final int PARAM_MAX_GAIN_CHANGE_DB_PER_SECOND = 5;
    public static final int PARAM_MAX_OUTPUT_NOISE_LEVEL_DBFS = 6;
    public static final int PARAM_GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_ENABLED = 7;
    public static final int PARAM_GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_LEVEL_ESTIMATOR_K_RMS = 8;
    public static final int PARAM_GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_LEVEL_ESTIMATOR_K_PEAK = 9;
    public static final int PARAM_GAIN_CONTROLLER2_ADAPTIVE_DIGITAL_INITIAL_SATURATION_MARGIN_DB = 10;
    public static final int PARAM_GAIN_CONTROLLER2_ENABLED = 11;
    public static final int PARAM_GAIN_CONTROLLER2_FIXED_DIGITAL_GAIN_DB = 12;
    public static final int PARAM_PRE_AMPLIFIER_ENABLED = 13;
    public static final int PARAM_PRE_AMPLIFIER_FIXED_GAIN_FACTOR = 14;
    public static final int PARAM_HIGH_PASS_FILTER_ENABLED = 15;
    public static final int PARAM_HIGH_PASS_FILTER_APPLY_IN_FULL_BAND = 16;
    public static final int PARAM_ECHO_CANCELLER_ENABLED = 17;
    public static final int PARAM_ECHO_CANCELLER_MOBILE_MODE = 18;
    public static final int PARAM_ECHO_CANCELLER_EXPORT_LINEAR_AEC_OUTPUT = 19;
    public static final int PARAM_ECHO_CANCELLER_ENFORCE_HIGH_PASS_FILTERING = 20;
    public static final int PARAM_NOISE_SUPPRESSION_ENABLED = 21;
    public static final int PARAM_NOISE_SUPPRESSION_LEVEL_K_LOW = 22;
    public static final int PARAM_NOISE_SUPPRESSION_LEVEL_K_MODERATE = 23;
    public static final int PARAM_NOISE_SUPPRESSION_LEVEL_K_HIGH = 24;
    public static final int PARAM_NOISE_SUPPRESSION_LEVEL_K_VERY_HIGH = 25;
    public static final int PARAM_NOISE_SUPPRESSION_ANALYZE_LINEAR_AEC_OUTPUT_WHEN_AVAILABLE = 26;
    public static final int PARAM_TRANSIENT_SUPPRESSION_ENABLED = 27;
    public static final int PARAM_VOICE_DETECTION_ENABLED = 28;
    public static final int PARAM_RESIDUAL_ECHO_DETECTOR_ENABLED = 29;
    /**
     * Level estimation is numbered last, although its field sits with the gain controller fields
     * further up.
     */
    public static final int PARAM_LEVEL_ESTIMATION_ENABLED = 30;

    // GainController2 adaptive digital
    private float vadProbabilityAttack;
    private int levelEstimatorAdjacentSpeechFramesThreshold;
    private float extraSaturationMarginDb;
    private int gainApplierAdjacentSpeechFrameThreshold;
    private float maxGainChangeDbPerSecond;
    private float maximumOutputNoiseLevelDbfs;
    private int gainController2AdaptiveDigitalEnabled;

    // GainController2 Level estimator
    private int gainController2AdaptiveDigitalLevelEstimatorKRms;
    /**
     * Both k values are ints, so within their documented [0, 1] range only 0 and 1 can be stored.
     * Both start at 0.
     */
    private int gainController2AdaptiveDigitalLevelEstimatorKPeak;

    //Level estimator
    private int levelEstimationEnabled;
    /**
     * Despite the "Level estimator" heading above, this margin belongs to the adaptive digital
     * gain controller, and the constructor leaves it at 0 dB.
     */
    private float gainController2AdaptiveDigitalInitialSaturationMarginDb;

    //Gain controller 2
    private int gainController2Enabled = 1;
    private float gainController2FixedDigitalGainDb;

    // Pre amplifier
    private int preAmplifierEnabled;
    private float preAmplifierFixedGainFactor;

    // High pass filter
    private int highPassFilterEnabled;
    private int highPassFilterApplyInFullBand;

    // Echo cancellar
    private int echoCancellerEnabled;
    private int echoCancellerMobileMode;
    private int echoCancellerExportLinearAecOutput;
    private int echoCancellerEnforceHighPassFiltering;

    // Noise Suppression
    private int noiseSuppressionEnabled;
    /**
     * The four level flags are separate ints, and nothing in this class keeps exactly one of them
     * set. Only the low level starts at 1, so raising the level means clearing that flag as well
     * as setting another.
     */
    private int noiseSuppressionLevelKLow;
    private int noiseSuppressionLevelKModerate;
    private int noiseSuppressionLevelKHigh;
    private int noiseSuppressionLevelKVeryHigh;
    private int noiseSuppressionAnalyzeLinearAecOutputWhenAvailable;

    //Transient suppression
    private int transientSuppressionEnabled;

    // Voice Detection
    private int voiceDetectionEnabled;

    // Residual Echo Detection
    private int residualEchoDetectorEnabled;

    /**
     * Switches are ints, with 1 where the notes say "true". Any field not set here or at its
     * declaration keeps Java's zero default: pre-amplifier off with gain factor 0.0f, fixed
     * digital gain 0 dB, both k values 0, initial saturation margin 0 dB. Echo mobile mode, linear
     * AEC export, enforced high pass filtering, full-band filtering, voice detection, residual
     * echo detection and level estimation are all 0 as well.
     */
    public WebrtcApmConfig() {
        // GainController2 adaptive digital
        this.gainController2AdaptiveDigitalEnabled = 1;
        // 1.0 is the top of the documented [0, 1] range for this attack value.
        this.vadProbabilityAttack = 1.0f;
        this.levelEstimatorAdjacentSpeechFramesThreshold = 1;
        // A 2 dB margin is an amplitude factor of about 1.26, since 10^(2/20) is about 1.26.
        this.extraSaturationMarginDb = 2f;
        this.gainApplierAdjacentSpeechFrameThreshold = 1;
        // At 3 dB per second, raising the gain by 12 dB takes at least 4 seconds.
        this.maxGainChangeDbPerSecond = 3f;
        // -70 dBFS is 10^(-70/20), about 0.000316 of full scale. On the 16-bit sample scale, where
        // full scale is 32767, that is an amplitude of about 10.
        this.maximumOutputNoiseLevelDbfs = -70f;

        // Noise suppression starts on at the low level, with the echo canceller, high pass filter
        // and transient suppression also on.
        this.noiseSuppressionEnabled = 1;
        this.noiseSuppressionLevelKLow = 1;

        this.echoCancellerEnabled = 1;
        this.highPassFilterEnabled = 1;
        this.transientSuppressionEnabled = 1;
    }

    public float getVadProbabilityAttack() {
        return vadProbabilityAttack;
    }

    /**
     * 	In the range [0, 1]. Variable setting how many speech frames
     * 	need to be observed before the estimated level is updated (once enough
     * 	speech frames have been observed).
     * 	Default: 1.0
     * @param vadProbabilityAttack
     */
    public void setVadProbabilityAttack(float vadProbabilityAttack) {
        // Like every setter here, this stores the value as given. The documented range is not
        // checked in this class and is left to the caller.
        this.vadProbabilityAttack = vadProbabilityAttack;
    }

    public int getLevelEstimatorAdjacentSpeechFramesThreshold() {
        return levelEstimatorAdjacentSpeechFramesThreshold;
    }

    /**
     * 	Maximum allowed exposure level.
     *  Supported: >= 1
     *  Default: 1
     * @param levelEstimatorAdjacentSpeechFramesThreshold
     */
    public void setLevelEstimatorAdjacentSpeechFramesThreshold(int levelEstimatorAdjacentSpeechFramesThreshold) {
        // Values below 1 fall outside the supported range but are stored without a check.
        this.levelEstimatorAdjacentSpeechFramesThreshold = levelEstimatorAdjacentSpeechFramesThreshold;
    }

    public float getExtraSaturationMarginDb() {
        return extraSaturationMarginDb;
    }

    /**
     * 	Extra saturation margin to add to the one estimated by the
     * 	limiter.
     *  Supported: >= 0 dB
     *  Default: 2.0
     * @param extraSaturationMarginDb
     */
    public void setExtraSaturationMarginDb(float extraSaturationMarginDb) {
        this.extraSaturationMarginDb = extraSaturationMarginDb;
    }

    public int getGainApplierAdjacentSpeechFrameThreshold() {
        return gainApplierAdjacentSpeechFrameThreshold;
    }

    /**
     * 	Variable setting how many speech frames need to be
     * 	observed before the applied  gain is updated (once enough speech frames
     * 	have been observed).
     *  Supported: >= 1
     *  Default: 1
     * @param gainApplierAdjacentSpeechFrameThreshold
     */
    public void setGainApplierAdjacentSpeechFrameThreshold(int gainApplierAdjacentSpeechFrameThreshold) {
        this.gainApplierAdjacentSpeechFrameThreshold = gainApplierAdjacentSpeechFrameThreshold;
    }

    public float getMaxGainChangeDbPerSecond() {
        return maxGainChangeDbPerSecond;
    }

    /**
     * 	Maximum gain increase in dB per second.
     *  Supported: >= 0 dB
     *  Default: 3.0
     * @param maxGainChangeDbPerSecond
     */
    public void setMaxGainChangeDbPerSecond(float maxGainChangeDbPerSecond) {
        this.maxGainChangeDbPerSecond = maxGainChangeDbPerSecond;
    }

    public float getMaximumOutputNoiseLevelDbfs() {
        return maximumOutputNoiseLevelDbfs;
    }

    /**
     * 	Maximum allowed RMS noise level in the applied gain.
     *  Supported: <= 0 dB
     *  Default: -70.0 dB
     * @param maximumOutputNoiseLevelDbfs
     */
    public void setMaximumOutputNoiseLevelDbfs(float maximumOutputNoiseLevelDbfs) {
        // Expected at or below 0 dBFS, but positive values are stored unchecked as well.
        this.maximumOutputNoiseLevelDbfs = maximumOutputNoiseLevelDbfs;
    }

    /**
     * 	k_rms parameter of the saturation protector level estimator.
     *  Supported: [0, 1]
     * @return
     */
    public int getGainController2AdaptiveDigitalLevelEstimatorKRms() {
        return gainController2AdaptiveDigitalLevelEstimatorKRms;
    }

    /**
     * 	k_peak parameter of the saturation protector.
     *  Supported: [0, 1]
     * @return
     */
    public int getGainController2AdaptiveDigitalLevelEstimatorKPeak() {
        return gainController2AdaptiveDigitalLevelEstimatorKPeak;
    }

    /**
     * 	Adaptive digital's level estimator configuration.
     * @return
     */
    public float getGainController2AdaptiveDigitalInitialSaturationMarginDb() {
        return gainController2AdaptiveDigitalInitialSaturationMarginDb;
    }


    /**
     * 	Enables the post-amplifier.
     *  Default: true
     * @return
     */
    public int getGainController2Enabled() {
        return gainController2Enabled;
    }

    /**
     * 	Adaptive digital's level estimator configuration.
     *  Default: 0.0f
     * @return
     */
    public float getGainController2FixedDigitalGainDb() {
        return gainController2FixedDigitalGainDb;
    }

    /**
     * 	Enables the pre-amplifier. It amplifies the capture signal
     * 	before any other processing is done.
     *  Default: false
     * @return
     */
    public int getPreAmplifierEnabled() {
        return preAmplifierEnabled;
    }

    /**
     * 	Initial value for the fixed value.
     *  Default: 0.0f
     * @return
     */
    public float getPreAmplifierFixedGainFactor() {
        return preAmplifierFixedGainFactor;
    }

    /**
     * 	Enables the high pass filter.
     *  Default: true
     * @return
     */
    public int getHighPassFilterEnabled() {
        return highPassFilterEnabled;
    }

    /**
     * 	Enables the high pass filter.
     *  Default: false
     * @return
     */
    public int getHighPassFilterApplyInFullBand() {
        return highPassFilterApplyInFullBand;
    }


    /**
     * 	Enables the echo cancellar.
     *  Default: true
     * @return
     */
    public int getEchoCancellerEnabled() {
        return echoCancellerEnabled;
    }

    /**
     * 	Enables the mobile echo cancellar.
     *  Default: false
     * @return
     */
    public int getEchoCancellerMobileMode() {
        return echoCancellerMobileMode;
    }

    /**
     * 	Enables the exporting of the linear AEC output.
     *  Default: false
     * @return
     */
    public int getEchoCancellerExportLinearAecOutput() {
        return echoCancellerExportLinearAecOutput;
    }

    /**
     * 	Enables the high pass filtering.
     *  Default: false
     * @return
     */
    public int getEchoCancellerEnforceHighPassFiltering() {
        return echoCancellerEnforceHighPassFiltering;
    }


    /**
     * 	Enables noise suppression.
     *  Default: true
     * @return
     */
    public int getNoiseSuppressionEnabled() {
        return noiseSuppressionEnabled;
    }

    /**
     * 	Suppression OFF then noise is fully sent and suppressed no noise will be sent
     *  Supported 0-> low, 1 -> Moderate, 2 -> High, 3 -> Very High
     * 	Flag of suppression level ON Low
     *  Default: 1
     * @return
     */
    public int getNoiseSuppressionLevelKLow() {
        return noiseSuppressionLevelKLow;
    }

    /**
     * 	Suppression OFF then noise is fully sent and suppressed no noise will be sent
     *  Supported 0-> low, 1 -> Moderate, 2 -> High, 3 -> Very High
     * 	Flag of suppression level Moderate
     *  Default: false
     * @return
     */
    public int getNoiseSuppressionLevelKModerate() {
        return noiseSuppressionLevelKModerate;
    }

    /**
     * 	Suppression OFF then noise is fully sent and suppressed no noise will be sent
     *  Supported 0-> low, 1 -> Moderate, 2 -> High, 3 -> Very High
     * 	Flag of suppression level ON High
     *  Default: false
     * @return
     */
    public int getNoiseSuppressionLevelKHigh() {
        return noiseSuppressionLevelKHigh;
    }

    /**
     * 	Suppression OFF then noise is fully sent and suppressed no noise will be sent
     *  Supported 0-> low, 1 -> Moderate, 2 -> High, 3 -> Very High
     * 	Flag of suppression level ON Very High
     *  Default: false
     * @return
     */
    public int getNoiseSuppressionLevelKVeryHigh() {
        return noiseSuppressionLevelKVeryHigh;
    }


    /**
     * 	Analyse the linear acoustic echo cancellation
     *  Default: false
     * @return
     */
    public int getNoiseSuppressionAnalyzeLinearAecOutputWhenAvailable() {
        return noiseSuppressionAnalyzeLinearAecOutputWhenAvailable;
    }

    /**
     * 	Flag to enable transient suppression
     *  Default: true
     * @return
     */
    public int getTransientSuppressionEnabled() {
        return transientSuppressionEnabled;
    }

    /**
     * 	Flag to enable Voice Detection
     *  Default: false
     * @return
     */
    public int getVoiceDetectionEnabled() {
        return voiceDetectionEnabled;
    }

    /**
     * 	Flag to enable Residual Echo Detector
     *  Default: false
     * @return
     */
    public int getResidualEchoDetectorEnabled() {
        return residualEchoDetectorEnabled;
    }

    public void setGainController2AdaptiveDigitalEnabled(int gainController2AdaptiveDigitalEnabled) {
        this.gainController2AdaptiveDigitalEnabled = gainController2AdaptiveDigitalEnabled;
    }

    /**
     * 	k_rms parameter of the saturation protector level estimator.
     *  Supported: [0, 1]
     */
    public void setGainController2AdaptiveDigitalLevelEstimatorKRms(int gainController2AdaptiveDigitalLevelEstimatorKRms) {
        this.gainController2AdaptiveDigitalLevelEstimatorKRms = gainController2AdaptiveDigitalLevelEstimatorKRms;
    }

    /**
     * 	k_peak parameter of the saturation protector.
     *  Supported: [0, 1]
     */
    public void setGainController2AdaptiveDigitalLevelEstimatorKPeak(int gainController2AdaptiveDigitalLevelEstimatorKPeak) {
        this.gainController2AdaptiveDigitalLevelEstimatorKPeak = gainController2AdaptiveDigitalLevelEstimatorKPeak;
    }

    /**
     * 	Adaptive digital's level estimator configuration.
     */
    public void setGainController2AdaptiveDigitalInitialSaturationMarginDb(float gainController2AdaptiveDigitalInitialSaturationMarginDb) {
        this.gainController2AdaptiveDigitalInitialSaturationMarginDb = gainController2AdaptiveDigitalInitialSaturationMarginDb;
    }


    /**
     * 	Enables the post-amplifier.
     *  Default: true
     */
    public void setGainController2Enabled(int gainController2Enabled) {
        this.gainController2Enabled = gainController2Enabled;
    }

    /**
     * 	Enables the pre-amplifier. It amplifies the capture signal
     * 	before any other processing is done.
     *  Default: false
     */
    public void setPreAmplifierEnabled(int preAmplifierEnabled) {
        this.preAmplifierEnabled = preAmplifierEnabled;
    }

    /**
     * 	Adaptive digital's level estimator configuration.
     *  Default: 0.0f
     */
    public void setGainController2FixedDigitalGainDb(float gainController2FixedDigitalGainDb) {
        this.gainController2FixedDigitalGainDb = gainController2FixedDigitalGainDb;
    }

    /**
     * 	Initial value for the fixed value.
     *  Default: 0.0f
     */
    public void setPreAmplifierFixedGainFactor(float preAmplifierFixedGainFactor) {
        this.preAmplifierFixedGainFactor = preAmplifierFixedGainFactor;
    }

    /**
     * 	Enables the high pass filter.
     *  Default: true
     */
    public void setHighPassFilterEnabled(int highPassFilterEnabled) {
        this.highPassFilterEnabled = highPassFilterEnabled;
    }

    /**
     * 	Enables the high pass filter.
     *  Default: false
     */
    public void setHighPassFilterApplyInFullBand(int highPassFilterApplyInFullBand) {
        this.highPassFilterApplyInFullBand = highPassFilterApplyInFullBand;
    }

    /**
     * 	Enables the mobile echo cancellar.
     *  Default: false
     */
    public void setEchoCancellerMobileMode(int echoCancellerMobileMode) {
        this.echoCancellerMobileMode = echoCancellerMobileMode;
    }

    /**
     * 	Enables the echo cancellar.
     *  Default: true
     */
    public void setEchoCancellerEnabled(int echoCancellerEnabled) {
        this.echoCancellerEnabled = echoCancellerEnabled;
    }

    /**
     * 	Enables the exporting of the linear AEC output.
     *  Default: false
     */
    public void setEchoCancellerExportLinearAecOutput(int echoCancellerExportLinearAecOutput) {
        this.echoCancellerExportLinearAecOutput = echoCancellerExportLinearAecOutput;
    }

    /**
     * 	Enables the high pass filtering.
     *  Default: false
     */
    public void setEchoCancellerEnforceHighPassFiltering(int echoCancellerEnforceHighPassFiltering) {
        this.echoCancellerEnforceHighPassFiltering = echoCancellerEnforceHighPassFiltering;
    }

    /**
     * 	Enables noise suppression.
     *  Default: true
     */
    public void setNoiseSuppressionEnabled(int noiseSuppressionEnabled) {
        this.noiseSuppressionEnabled = noiseSuppressionEnabled;
    }

    /**
     * 	Flag of suppression level Low
     *  Default: true
     */
    public void setNoiseSuppressionLevelKLow(int noiseSuppressionLevelKLow) {
        this.noiseSuppressionLevelKLow = noiseSuppressionLevelKLow;
    }

    /**
     * 	Flag of suppression level Moderate
     *  Default: false
     */
    public void setNoiseSuppressionLevelKModerate(int noiseSuppressionLevelKModerate) {
        this.noiseSuppressionLevelKModerate = noiseSuppressionLevelKModerate;
    }

    /**
     * 	Flag of suppression level High
     * 	Default: false
     */
    public void setNoiseSuppressionLevelKHigh(int noiseSuppressionLevelKHigh) {
        this.noiseSuppressionLevelKHigh = noiseSuppressionLevelKHigh;
    }

    /**
     * 	Flag of suppression level Very High
     *  Default: false
     */
    public void setNoiseSuppressionLevelKVeryHigh(int noiseSuppressionLevelKVeryHigh) {
        this.noiseSuppressionLevelKVeryHigh = noiseSuppressionLevelKVeryHigh;
    }


    /**
     * 	Analyse the linear acoustic echo cancellation
     *  Default: false
     */
    public void setNoiseSuppressionAnalyzeLinearAecOutputWhenAvailable(int noiseSuppressionAnalyzeLinearAecOutputWhenAvailable) {
        this.noiseSuppressionAnalyzeLinearAecOutputWhenAvailable = noiseSuppressionAnalyzeLinearAecOutputWhenAvailable;
    }

    /**
     * 	Flag to enable Voice Detection
     *  Default: false
     */
    public void setVoiceDetectionEnabled(int voiceDetectionEnabled) {
        this.voiceDetectionEnabled = voiceDetectionEnabled;
    }

    /**
     * 	Flag to enable transient suppression
     *  Default: true
     */
    public void setTransientSuppressionEnabled(int transientSuppressionEnabled) {
        this.transientSuppressionEnabled = transientSuppressionEnabled;
    }

    /**
     * 	Flag to enable Residual Echo Detector
     *  Default: false
     */
    public void setResidualEchoDetectorEnabled(int residualEchoDetectorEnabled) {
        this.residualEchoDetectorEnabled = residualEchoDetectorEnabled;
    }



    public void setLevelEstimationEnabled(int levelEstimationEnabled){
        this.levelEstimationEnabled = levelEstimationEnabled;
    }
    public int getLevelEstimationEnabled(){
        return levelEstimationEnabled;
    }
    public int getGainController2AdaptiveDigitalEnabled(){
        return gainController2AdaptiveDigitalEnabled;
    }


}
