/*
 * Holds a fixed compression threshold, in dB relative to full scale, and a ratio, both read by
 * DynamicRangeCompression.setParameter. No range check is made, so a ratio of zero is stored as
 * given.
 */
package com.solnetro.audio.libraries.javaImpl.drc;

import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;

public class DynamicRangeCompressionConfig implements AudioProcessorConfigInterface {
    private double threshold;
    private double ratio;
    public DynamicRangeCompressionConfig(double threshold, double ratio) {
        this.threshold = threshold;
        this.ratio = ratio;
    }

    public double getThreshold() {
        return threshold;
    }

    public double getRatio() {
        return ratio;
    }
}
