/*
 * Orders participants by their last dequeued packet: non-silent before silent, and within each
 * group louder RMS first. A participant with no packet counts as silent with zero RMS, so it sorts
 * last.
 */
package com.solnetro.audio.util;

import com.solnetro.audio.middleware.MediaParticipantInterface;
import com.solnetro.audio.model.AudioFrameBytePacket;

import java.util.Comparator;

public class AudioFrameComparator implements Comparator<MediaParticipantInterface> {

	@Override
	public int compare(MediaParticipantInterface c1, MediaParticipantInterface c2) {
		final AudioFrameBytePacket c1Packet = c1.getLastDequeuedAudioFrameBytePacket();
		final AudioFrameBytePacket c2Packet = c2.getLastDequeuedAudioFrameBytePacket();
		boolean c1IsSilence = true;
		boolean c2IsSilence = true;
		long c1RMS = 0;
		long c2RMS = 0;
		if(c1Packet != null) {
			c1IsSilence = c1.getLastDequeuedAudioFrameBytePacket().silence;
			c1RMS = c1.getLastDequeuedAudioFrameBytePacket().rms;
		}
		if(c2Packet != null) {
			c2IsSilence = c2.getLastDequeuedAudioFrameBytePacket().silence;
			c2RMS = c2.getLastDequeuedAudioFrameBytePacket().rms;
		}
		// Boolean.compare puts false before true, so silence decides first; negating y makes an
		// RMS of 900 rank ahead of 300.
		int x = Boolean.compare(c1IsSilence, c2IsSilence);
		int y = Long.compare(c1RMS, c2RMS);
		if(x != 0) {
			return  x;
		}else {
			return  -y;// descending order
		}
	}
	
    
}
