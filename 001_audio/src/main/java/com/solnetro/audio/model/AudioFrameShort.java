/*
 * Holds a block of 16-bit samples with a valid length and per-frame metadata, plus a static pool
 * for reuse. The data array may be longer than len, and only its first len entries count. Frames
 * come from getNewFrame and go back through free, which queues them in a thread-safe queue for
 * later getNewFrame calls.
 */
package com.solnetro.audio.model;

import java.util.concurrent.LinkedBlockingQueue;

public class AudioFrameShort {
	public short[] data;
	public int len;
	public boolean isSilence;
	public long rmsEnergy;
	public String participantID;
	public boolean isPstnClient;
	
	/**
	 * A size of zero or below gives an empty array, but len still keeps the given size.
	 */
	public AudioFrameShort(int size) {
		this.len = size;
		if(size > 0) {
			data = new short[size];
		}else {
			data = new short[0];
		}
	}
	
	public AudioFrameShort(short[] data) {
		this(data, data.length);
	}
	
	public AudioFrameShort(short[] data, int len) {
		this(len);
		System.arraycopy(data, 0, this.data, 0, len);
	}
	
	public void copy(AudioFrameShort target) {
		copy(target.data, target.len);
		this.rmsEnergy = target.rmsEnergy;
		this.isSilence = target.isSilence;
		this.participantID = target.participantID;
		this.isPstnClient = target.isPstnClient;
	}
	
	public void copy(short[] data, int dataLen) {
		copy(data, 0, dataLen);
	}
	
	/**
	 * The array is replaced, at exactly length, only when it is shorter than length+offset. For
	 * example, a 160-sample array given 100 samples from offset 80 becomes a 100-sample array,
	 * while offset 0 keeps it and leaves stale samples past len.
	 */
	public void copy(short[] data, int offset, int length) {
		this.len = length;
		if(this.data == null || this.data.length < (length + offset)) {
			this.data = new short[length];
		}
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void copy(short[] newData) {
		copy(newData, newData.length);
	}
	
	/**
	 * Unbounded and shared by every thread; frames enter it only through free.
	 */
	private static final LinkedBlockingQueue<AudioFrameShort> freeFrames  = new LinkedBlockingQueue<>();
	
	/**
	 * Reuses a freed frame when one is queued; one whose data array is shorter than len is
	 * dropped for a new frame. Only len is reset, so the old data array and participantID carry
	 * over.
	 */
	public static AudioFrameShort getNewFrame(int len) {
		AudioFrameShort f = freeFrames.poll();
		if(f == null || f.data.length < len) {
			f = new AudioFrameShort(len);
		}else {
			f.len = len;
		}
		return f;
	}
	
	public static AudioFrameShort getNewFrame(int len, String participantID) {
		AudioFrameShort f = getNewFrame(len);
		f.participantID = participantID;
		return f;
	}
	
	@Override
	public String toString() {
		return "AudioFrameShort{" +
				"len=" + len +
				", isSilence=" + isSilence +
				", rmsEnergy=" + rmsEnergy +
				'}';
	}

	/**
	 * Clears only rmsEnergy and isSilence; participantID, isPstnClient and samples remain.
	 */
	public static void free(AudioFrameShort f) {
		if(f == null) return;
		f.rmsEnergy = 0;
		f.isSilence = false;
		freeFrames.offer(f);
	}
}
