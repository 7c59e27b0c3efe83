package com.solnetro.core.audio.processors;

/**
 * One stage of an audio processor chain. Samples are processed in place, and the int results are
 * the stage's own status codes.
 */
public interface AudioProcessorInterface {
    AudioProcessorTypesInterface getAudioProcessorType();

    /**
     * True for a stage that needs the played audio through feedPlayedData.
     */
    boolean isEchoProcessing();

    void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface);

    int initiate();

    int processStream(short[] inputData, int offset, int inputLength);

    int feedPlayedData(short[] inputData, int offset, int inputLength);

    int close();
}
