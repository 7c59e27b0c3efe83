/*
 * Builds and owns an ordered chain of audio processors. addAudioProcessor records types and
 * configs in two parallel lists. initialize creates each processor by reflection, applies its
 * config, calls initiate and notes which stage takes played audio. destroy closes every stage that
 * initialize built. All addAudioProcessor calls must come before initialize, and
 * getAudioProcessorChain is empty until initialize has run.
 */
package com.solnetro.core.audio.processors;

import com.solnetro.core.audio.util.AudioFileSaveStateInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * The processors of a chain, in order, each given by its type and an optional config. initialize
 * creates them through their (AudioProcessorGlobalConfig) constructor.
 */
public class AudioProcessorModuleChain {
    private final AudioProcessorGlobalConfig audioProcessorGlobalConfig;
    private final AudioFileSaveStateInterface audioFileSaveStateInterface;
    /**
     * These two lists stay in step: the config at index i belongs to the type at index i, with
     * null meaning no config.
     */
    private final List<AudioProcessorTypesInterface> audioProcessorTypes = new ArrayList<>();
    private final List<AudioProcessorConfigInterface> audioProcessorConfigs = new ArrayList<>();
    private final List<AudioProcessorInterface> audioProcessorChain = new ArrayList<>();
    /**
     * This stays -1 until initialize meets an echo stage. If there are several, the last one wins,
     * because each overwrites the index.
     */
    private int echoProcessingModuleIndex = -1;

    /**
     * audioFileSaveStateInterface may be null, which saves no audio files.
     */
    public AudioProcessorModuleChain(AudioProcessorGlobalConfig audioProcessorGlobalConfig,
                                     AudioFileSaveStateInterface audioFileSaveStateInterface) {
        this.audioProcessorGlobalConfig = audioProcessorGlobalConfig;
        this.audioFileSaveStateInterface = audioFileSaveStateInterface;
    }

    /**
     * Appends a processor. audioProcessorConfigInterface may be null, and setParameter is then not
     * called.
     */
    public AudioProcessorModuleChain addAudioProcessor(AudioProcessorTypesInterface audioProcessorType,
                                                       AudioProcessorConfigInterface audioProcessorConfigInterface) {
        audioProcessorTypes.add(audioProcessorType);
        audioProcessorConfigs.add(audioProcessorConfigInterface);
        // Returning this lets the additions be chained in one expression.
        return this;
    }

    public void initialize() throws NoSuchMethodException, InvocationTargetException, InstantiationException,
            IllegalAccessException {
        // Calling initialize a second time appends a second set of processors after the first.
        for (int i = 0; i < audioProcessorTypes.size(); i++) {
            // Reflection failures, such as a class lacking the AudioProcessorGlobalConfig
            // constructor, propagate as the declared exceptions. Stages built before the failure
            // stay in the chain.
            AudioProcessorInterface audioProcessor = (AudioProcessorInterface) audioProcessorTypes.get(i)
                    .getAudioProcessorClass().getConstructor(AudioProcessorGlobalConfig.class)
                    .newInstance(audioProcessorGlobalConfig);
            if (audioProcessorConfigs.get(i) != null)
                audioProcessor.setParameter(audioProcessorConfigs.get(i));
            audioProcessor.initiate();
            if (audioProcessor.isEchoProcessing())
                echoProcessingModuleIndex = i;
            // Stages are added in type order, so echoProcessingModuleIndex indexes this list.
            audioProcessorChain.add(audioProcessor);
        }
    }

    public List<AudioProcessorInterface> getAudioProcessorChain() {
        // This returns the live list, not a copy.
        return audioProcessorChain;
    }

    /**
     * The index of the processor that takes played audio, or -1 when the chain has none.
     */
    public int getEchoProcessingModuleIndex() {
        return echoProcessingModuleIndex;
    }

    public void destroy() {
        // Closes the stages in chain order; their status codes are not read.
        for (AudioProcessorInterface audioProcessor : audioProcessorChain)
            audioProcessor.close();
    }

    public AudioProcessorGlobalConfig getAudioProcessorGlobalConfig() {
        return audioProcessorGlobalConfig;
    }

    public AudioFileSaveStateInterface getAudioFileSaveStateInterface() {
        return audioFileSaveStateInterface;
    }
}
