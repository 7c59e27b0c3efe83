/*
 * Holds the settings one client audio path is built from: its AudioConfigurations, the current
 * participant's ID and a debug flag. The OS type is static and shared by all instances. The last
 * call to setCurrentOS wins, whether it came from the ClientAudioMiddleware constructor or from
 * its setOS method.
 */
package com.solnetro.audio.middleware.client;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.utils.configuration.OSDetector;

public class ClientAudioMiddlewareConfiguration {
    /**
     * Static, so one value is shared by every configuration. It stays null until setCurrentOS is
     * called.
     */
    private static OSDetector.OsType currentOS;
    private AudioConfigurations audioConfigurations;
    private String currentParticipantID;

    private boolean debugMode = false;

    public ClientAudioMiddlewareConfiguration(AudioConfigurations audioConfigurations, String currentParticipantID,
            boolean debugMode) {
        this.audioConfigurations = audioConfigurations;
        this.currentParticipantID = currentParticipantID;
        this.debugMode = debugMode;
    }

    public AudioConfigurations getAudioConfigurations() {
        return audioConfigurations;
    }

    public void setAudioConfigurations(AudioConfigurations audioConfigurations) {
        this.audioConfigurations = audioConfigurations;
    }

    public String getCurrentParticipantID() {
        return currentParticipantID;
    }

    public void setCurrentParticipantID(String currentParticipantID) {
        this.currentParticipantID = currentParticipantID;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public static OSDetector.OsType getCurrentOS() {
        return currentOS;
    }

    public static void setCurrentOS(OSDetector.OsType currentOS) {
        ClientAudioMiddlewareConfiguration.currentOS = currentOS;
    }

}
