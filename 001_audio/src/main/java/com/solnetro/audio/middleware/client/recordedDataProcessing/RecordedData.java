/*
 * Holds one byte array, kept as the reference passed in.
 */
package com.solnetro.audio.middleware.client.recordedDataProcessing;

public class RecordedData {

    byte[] data;

    public RecordedData(byte[] data){
        this.data = data;
    }
}
