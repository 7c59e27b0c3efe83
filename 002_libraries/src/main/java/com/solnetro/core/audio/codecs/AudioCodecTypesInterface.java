package com.solnetro.core.audio.codecs;

/**
 * Names a codec and the class that implements it.
 */
public interface AudioCodecTypesInterface {
    String getAudioCodecName();

    Class<?> getAudioCodecClass();
}
