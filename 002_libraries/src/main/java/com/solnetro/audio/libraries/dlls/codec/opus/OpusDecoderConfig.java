/*
 * Holds no Opus decoder settings and, unlike the encoder config, implements no interface.
 */
package com.solnetro.audio.libraries.dlls.codec.opus;

public class OpusDecoderConfig {
}
