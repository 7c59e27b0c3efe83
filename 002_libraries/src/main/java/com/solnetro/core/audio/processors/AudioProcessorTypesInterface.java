package com.solnetro.core.audio.processors;

/**
 * Names a processor and the class that implements it. That class must have a constructor taking
 * an AudioProcessorGlobalConfig.
 */
public interface AudioProcessorTypesInterface {
    String getAudioProcessorName();

    Class<?> getAudioProcessorClass();
}
