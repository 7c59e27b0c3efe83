package com.solnetro.core.audio.codecs;

/**
 * Settings handed to a codec when it is created.
 */
public interface AudioCodecConfigInterface {
}
