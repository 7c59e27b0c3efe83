package com.solnetro.audio.model;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pooled frame of audio bytes, PCM or encoded, with the sender's sequence number, timestamp,
 * rms and silence flag.
 */
public class AudioFrameBytePacket {
	public byte[] data;
	public int offset;
	public int len;
	public int rms;
	public boolean silence;
	public int sequenceNumber;
	public long timestamp;

	public AudioFrameBytePacket(int size) {
		this.len = size;
		data = new byte[Math.max(size, 0)];
	}

	private static final ConcurrentLinkedQueue<AudioFrameBytePacket> freeFrames = new ConcurrentLinkedQueue<>();

	/**
	 * Reuses a freed packet whose data holds at least size bytes, else makes a new one. Every
	 * field but data is reset and len is size.
	 */
	public static AudioFrameBytePacket getNewFrame(int size) {
		for (AudioFrameBytePacket f : freeFrames) {
			if (f.data.length >= size && freeFrames.remove(f)) {
				f.len = size;
				f.offset = 0;
				f.rms = 0;
				f.silence = false;
				f.sequenceNumber = 0;
				f.timestamp = 0;
				return f;
			}
		}
		return new AudioFrameBytePacket(size);
	}

	public static void freeFrame(AudioFrameBytePacket f) {
		if (f == null) return;
		freeFrames.offer(f);
	}

	@Override
	public String toString() {
		return "AudioFrameBytePacket{" +
				"sequenceNumber=" + sequenceNumber +
				", offset=" + offset +
				", len=" + len +
				", rms=" + rms +
				", silence=" + silence +
				'}';
	}
}
