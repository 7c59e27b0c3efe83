/*
 * Classifies frames of 16-bit samples as silence or speech by comparing their RMS energy to a
 * threshold placed between a tracked maximum and a slowly rising minimum. All state is static, so
 * every caller shares one detector and one energy history.
 */
package com.solnetro.audio.util;

import com.solnetro.audio.model.AudioFrameBytePacket;

/**
 * Energy-based voice activity detection with a dynamic threshold.
 */
public class DTHVAD {
	public static final int INITIAL_EMIN = 100;
	public static final double INITIAL_DELTAJ = 1.0001;
	
	private static boolean isFirstFrame;
	private static double Emax;
	private static double Emin;
	private static double Lamda;
	private static double DeltaJ;
	
	static {
		initDTH();
	}
		
	private static void initDTH() {
		Emax = 0;
		Emin = 0;
		isFirstFrame = true;
		Lamda = 0.95;
		DeltaJ = INITIAL_DELTAJ;
	}
	
	public static boolean isSilence(short[] samples, int offset, int samplesLen, AudioFrameBytePacket frame) {
		long Energy = energyRMSE(samples, offset, samplesLen);
		frame.rms = (int) Energy;
		if(isFirstFrame) {
			Emax = Energy;
			Emin = INITIAL_EMIN;
			isFirstFrame = false;
		}
		if(Energy > Emax) 
			Emax = Energy;				
		if(Energy < Emin) {
			if ((int)Energy == 0)
				Emin = INITIAL_EMIN;
			else
				Emin = Energy;
			DeltaJ =  INITIAL_DELTAJ;
		}
		else{
			// While energy stays at or above Emin, DeltaJ compounds, so Emin creeps upward each
			// frame until a quieter frame resets it.
			DeltaJ *=  INITIAL_DELTAJ;
		}
		// Uses the previous frame's Lamda, which is updated only afterwards; Emax 1000, Emin 100
		// and Lamda 0.95 give 50+95 = 145.
		long thresshold= (long) ((((1 - Lamda) * Emax) + (Lamda * Emin)));
		Lamda = (Emax - Emin)/Emax;
		boolean isSilence;
		if( Energy > thresshold) {
			isSilence = false;
		}

		else
			isSilence=true;
		Emin *=DeltaJ;
		return isSilence;
	}
	
	public static long energyRMSE(short [] frame, int start, int size) {
		long cEnergy = 0;
		long step = 0;
		for(int i = start; i < start + size; i++) {
			step = frame[i] * frame[i];
			cEnergy = cEnergy + step;
		}
		return (long) Math.pow((float)cEnergy/size, 0.5);
	} 
	
	
	
}
