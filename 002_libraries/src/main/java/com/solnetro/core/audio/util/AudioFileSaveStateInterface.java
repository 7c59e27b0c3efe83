package com.solnetro.core.audio.util;

import java.io.FileOutputStream;

/**
 * Implemented by the caller to have AudioProcessorEngine save the audio it processes.
 */
public interface AudioFileSaveStateInterface {
    /**
     * 0 or less saves nothing, 1 the final output only, above 1 every stage.
     */
    int isSaveAudioFiles();

    String getPrefix();

    FileOutputStream createAudioFile(String name);
}
