/*
 * Gives each part of the audio library one shared SLF4J logger, created when the interface is
 * first initialized and looked up by the name given here.
 */
package com.solnetro.core.util.logUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The named loggers of the audio library.
 */
public interface LoggerInterface {
    Logger AudioConfig = LoggerFactory.getLogger("AudioConfig");
    Logger ServerAudioMiddleware = LoggerFactory.getLogger("ServerAudioMiddleware");
    Logger ParticipantAudio = LoggerFactory.getLogger("ParticipantAudio");
    Logger Test = LoggerFactory.getLogger("Test");
}
