/*
 * Maps each desktop audio processor to a name string and the class that implements it, so a caller
 * can pick a processor by enum constant and read its name or class through the
 * AudioProcessorTypesInterface getters. The wrapper classes shown each return their own constant
 * from getAudioProcessorType, which ties each class back to its entry here.
 */
package com.solnetro.audio.libraries;

import com.solnetro.audio.libraries.dlls.audio_filters.rnnoise.RNNoise;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAEC3;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAGC2;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcAPM;
import com.solnetro.audio.libraries.dlls.audio_filters.webrtc.WebrtcNS;
import com.solnetro.audio.libraries.javaImpl.drc.DynamicRangeCompression;
import com.solnetro.audio.libraries.javaImpl.ma.MovingAverage;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;

public enum AudioLibDesktopProcessorTypesInterface implements AudioProcessorTypesInterface {
    webrtcAEC3("webrtcAEC3",WebrtcAEC3.class),
    webrtcNS("webrtcNS",WebrtcNS.class),
    rnnNS("rnnNS", RNNoise.class),
    webrtcAGC2("webrtcAGC2", WebrtcAGC2.class),
    webrtcAPM("webrtcAPM", WebrtcAPM.class),
    DRC("DRC", DynamicRangeCompression.class),
    MA("MA", MovingAverage.class);
    String audioProcessorName;
    Class<? extends AudioProcessorInterface> audioProcessorClass;
    /**
     * The constructor takes any Class<?> and casts it unchecked. Because of generic erasure, a
     * class that does not implement AudioProcessorInterface would be stored without error at enum
     * initialization.
     */
    AudioLibDesktopProcessorTypesInterface(String name, Class<?> audioProcessorClass){
        this.audioProcessorName           = name;
        this.audioProcessorClass          = (Class<? extends AudioProcessorInterface>)audioProcessorClass;
    }
    public String getAudioProcessorName(){
        return audioProcessorName;
    }
    /**
     * Returns the stored class widened to Class<?>, so callers that need the narrower type must
     * cast again.
     */
    public Class<?> getAudioProcessorClass(){
        return audioProcessorClass;
    }
}
