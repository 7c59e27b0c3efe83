/*
 * Wraps a native noise-suppression instance behind the audio processor interface and identifies it
 * by an integer handle that every native call passes back. The constructor takes a new handle and
 * creates the native instance with the global sample rate and channel count. After that, initiate,
 * processStream and close forward to the matching native call with the same handle. Parameter
 * updates and played data are not used.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.webrtc;

import com.solnetro.audio.libraries.AudioLibDesktopProcessorTypesInterface;
import com.solnetro.core.audio.processors.AudioProcessorConfigInterface;
import com.solnetro.core.audio.processors.AudioProcessorGlobalConfig;
import com.solnetro.core.audio.processors.AudioProcessorInterface;
import com.solnetro.core.audio.processors.AudioProcessorTypesInterface;
import com.solnetro.core.util.LibraryLoader;
import com.solnetro.utils.configuration.OSDetector;

import java.nio.file.Path;

/**
 * 	A java binding for webrtc core_ns module. 
 *
 */
public class WebrtcNS implements AudioProcessorInterface {
	/**
	 * Handle counter shared by all instances. It only advances inside the synchronized getNewID.
	 */
	private static int ID;
	
	static {
		// Native libraries must be loaded before any native method below is called. Windows loads
		// two dependent libraries into a shared directory; macOS and other OS types load one.
		if(OSDetector.getOsType() ==  OSDetector.OsType.WINDOWS) {
			Path loadDir = LibraryLoader.createCommonDirectory();
			LibraryLoader.loadDependentLibrary("lib/audio/webrtc_apm", loadDir.toString());
			LibraryLoader.loadDependentLibrary("lib/audio/webrtc_updated_agc_aec", loadDir.toString());
			
		}else {
			LibraryLoader.loadLibrary("lib/audio/webrtc_apm");
		}
		
		ID = 0;
	}
	
	/**
	 * Handle of this instance, set once in the constructor. Each native call uses it to select
	 * this instance's native state.
	 */
	private int classID;
		
	//interface
    private native int createWebrtcNS(int classID, int sampleRate, int channels);
    private native int initiateWebrtcNS(int classID);
    private native int processStreamWebrtcNS(int classID, short[] data, int offset, int length);   
    private native int destroyWebrtcNS(int classID);
    
    /**
     * Interface for method calling with this audio processor.
     * @param audioProcessorGlobalConfig
     */
    public WebrtcNS(AudioProcessorGlobalConfig audioProcessorGlobalConfig) {   	    	
    	classID = getNewID();
    	createWebrtcNS(classID, audioProcessorGlobalConfig.getSampleRate(), audioProcessorGlobalConfig.getChannels());
    }
    
    @Override
    public AudioProcessorTypesInterface getAudioProcessorType(){
    	return AudioLibDesktopProcessorTypesInterface.webrtcNS;
    }
    
    @Override
	public boolean isEchoProcessing() {
		return false;
	}

    @Override
	public void setParameter(AudioProcessorConfigInterface audioProcessorConfigInterface) {
		
	}

	@Override
	public int initiate() {
		return initiateWebrtcNS(classID);
	}

	@Override
	public int processStream(short[] inputData, int offset, int inputLength) {	
		return processStreamWebrtcNS(classID, inputData, offset, inputLength);
	}

	@Override
	public int feedPlayedData(short[] inputData, int offset, int inputLength) {
		// Returns 1 without reading the data, matching isEchoProcessing returning false.
		return 1;
	}
	
	@Override
	public int close(){
		return (destroyWebrtcNS(classID));
	}
	//-----private methods----	
    private synchronized static int getNewID(){
    	// Post-increment gives 0 to the first instance and 1 to the next. Because the method is
    	// static and synchronized, constructors running at the same time never get the same
    	// handle.
    	return ID++;
    }
}
