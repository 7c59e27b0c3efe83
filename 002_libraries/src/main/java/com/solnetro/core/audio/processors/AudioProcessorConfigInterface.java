package com.solnetro.core.audio.processors;

/**
 * Settings handed to a processor through setParameter.
 */
public interface AudioProcessorConfigInterface {
}
