/*
 * Carries two Opus encoder settings: whether forward error correction is on, and an expected
 * packet drop percentage. The no-argument constructor defaults these to on and 10.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

import com.solnetro.core.audio.codecs.AudioCodecConfigInterface;

public class OpusEncoderConfig implements AudioCodecConfigInterface {
    boolean enableFEC;
    int packetDropPercentage;
    public OpusEncoderConfig() {
        enableFEC = true;
        packetDropPercentage = 10;
    }

    public OpusEncoderConfig(boolean enableFEC, int packetDropPercentage) {
        this.enableFEC = enableFEC;
        this.packetDropPercentage = packetDropPercentage;
    }

    public void setEnableFEC(boolean enableFEC) {
        this.enableFEC = enableFEC;
    }

    public void setPacketDropPercentage(int packetDropPercentage) {
        // No range check is made, so any int, including a negative or one over 100, is stored as
        // given.
        this.packetDropPercentage = packetDropPercentage;
    }

    public boolean isEnableFEC() {
        return enableFEC;
    }

    public int getPacketDropPercentage() {
        return packetDropPercentage;
    }
}
