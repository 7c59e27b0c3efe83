/*
 * Lists the desktop audio codecs as enum constants, an Opus encoder and an Opus decoder, each
 * pairing a name string with its implementing class, which getAudioCodecName and
 * getAudioCodecClass hand back.
 */
package com.solnetro.audio.libraries.dlls.codec;

import com.solnetro.audio.libraries.dlls.codec.opus.OPUSDecoder;
import com.solnetro.audio.libraries.dlls.codec.opus.OPUSEncoder;
import com.solnetro.core.audio.codecs.AudioCodecInterface;
import com.solnetro.core.audio.codecs.AudioCodecTypesInterface;

public enum AudioLibDesktopCodecTypesInterface implements AudioCodecTypesInterface {
    OpusEncoder("OpusEncoder", OPUSEncoder.class), OpusDecoder("OpusDecoder", OPUSDecoder.class);
    String audioCodecName;
    Class<? extends AudioCodecInterface> audioCodecClass;

    AudioLibDesktopCodecTypesInterface(String name, Class<?> audioCodecClass) {
        audioCodecName = name;
        // The cast is unchecked: generics are erased, so a class that does not implement
        // AudioCodecInterface would not fail here.
        this.audioCodecClass = (Class<? extends AudioCodecInterface>) audioCodecClass;
    }

    @Override
    public String getAudioCodecName() {
        return audioCodecName;
    }

    @Override
    public Class<?> getAudioCodecClass() {
        return audioCodecClass;
    }
}
