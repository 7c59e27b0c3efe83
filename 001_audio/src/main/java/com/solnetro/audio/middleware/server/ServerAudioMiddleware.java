/*
 * Holds the server audio configuration and owns one ServerAudioStreamsProcessor, which it builds
 * from participants and a filter engine, then starts and shuts down.
 */
package com.solnetro.audio.middleware.server;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.audio.libraries.AudioProcessorEngine;
import com.solnetro.audio.middleware.MediaParticipantInterface;

import java.io.IOException;
import java.util.Collection;

public class ServerAudioMiddleware {

    private final AudioConfigurations serverAudioConfigurations;
    private ServerAudioStreamsProcessor serverAudioStreamsProcessor;

    public ServerAudioMiddleware(AudioConfigurations audioConfigurations){
        this.serverAudioConfigurations = audioConfigurations;
    }

    public void setServerAudioStreamsProcessor(Collection<? extends MediaParticipantInterface> mediaParticipantInterfaceCollection,
                                               AudioProcessorEngine audioProcessorEngine){
        // Must run before startServerAudioMiddleware and shutDown, which use the processor without
        // a null check.
        serverAudioStreamsProcessor = new ServerAudioStreamsProcessor(serverAudioConfigurations,mediaParticipantInterfaceCollection,audioProcessorEngine);


    }

    public void startServerAudioMiddleware(){
        serverAudioStreamsProcessor.start();

    }

    public ServerAudioStreamsProcessor getServerAudioStreamsProcessor() {
        return serverAudioStreamsProcessor;
    }

    public void shutDown() throws IOException {
        serverAudioStreamsProcessor.shutDown();
        // After shutdown, the processor must be set again before another start.
        serverAudioStreamsProcessor = null;

    }

}
