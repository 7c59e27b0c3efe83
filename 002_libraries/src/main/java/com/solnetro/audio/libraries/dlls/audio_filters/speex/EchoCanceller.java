/*
 * Wraps a native echo canceller that the library loaded here keeps under an integer ID. Echo
 * frames arrive as bytes and are converted into a reusable scratch buffer of 2048 shorts.
 * Processed samples land in a second scratch buffer and are copied back over the caller's input. A
 * caller either uses cancelEcho to do it in one step, or uses playback for echo frames and capture
 * for recorded ones.
 */
package com.solnetro.audio.libraries.dlls.audio_filters.speex;

import com.solnetro.core.util.LibraryLoader;
import com.solnetro.utils.shortarray.ShortArrayUtil;

public class EchoCanceller {
    private static int ID=0;
    private final int classID;
    /**
     * Both scratch buffers are per-instance state reused by every call, so one instance should not
     * be driven from two threads at once.
     */
    private final short[] echoShort;
    private final short[] outputShort;
    private final int frameSizeInBytes;
    private static synchronized int getID(){return ID++;}
    static {
        LibraryLoader.loadLibrary("speex_aec");
    }
    public EchoCanceller(int sampleRate,int frameSizeInBytes,int numberOfSamplesInFilter){
        classID=getID();
        open(classID,sampleRate,frameSizeInBytes,numberOfSamplesInFilter);
        echoShort=new short[2048];
        outputShort=new short[2048];
        this.frameSizeInBytes=frameSizeInBytes;
    }
    private native void open(int classID,int sampleRate,int frameSizeInBytes,int numberOfSamplesInFilter);
    private native void process(int classID,short[] inputShortArray,int inputOffset,short[] echoShortArray,int echoOffset,short[] outputShortArray,int outputOffset);
    private native void playback(int classID,short echoShortArray[],int echoOffset);
    private native void capture(int classID,short outputShortArray[],int outputOffset,short removeShortArray[],int removeOffset);
    private native void close(int classID);

    /**
     * Removes the echo given as bytes from the input samples, in place.
     */
    public void cancelEcho(short[] inputData,int inputOffset,byte [] echoData,int echoOffset){
        // The count that convertByteToShort returns sets how many output samples are copied back
        // below.
        int echoLen=ShortArrayUtil.convertByteToShort(echoData,echoOffset,frameSizeInBytes, echoShort,0);
        process(classID,inputData,inputOffset, echoShort,0, outputShort,0);
        // Overwrites the caller's input in place, starting at inputOffset.
        System.arraycopy(outputShort,0,inputData,inputOffset,echoLen);
    }
    public void close(){
        close(classID);
    }
    public void playback(byte[] echoData,int echoOffset){
        ShortArrayUtil.convertByteToShort(echoData,echoOffset,frameSizeInBytes,echoShort,0);
        playback(classID,echoShort,0);
    }
    /**
     * len is set by the caller, and outputShort holds 2048 samples. A len above 2048, or one past
     * the end of inputData, makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public void capture(short[] inputData,int inputOffset,int len){
        capture(classID,inputData,inputOffset, outputShort,0);
        System.arraycopy(outputShort,0,inputData,inputOffset,len);
    }
}
