/*
 * Sleeps for a requested span with sub-millisecond accuracy by parking until about half a
 * millisecond remains, then spinning. Each preciseSleepNanos call adds its overshoot or undershoot
 * to a running total and subtracts that total from the next target, so repeated calls average out
 * toward the requested span.
 */
package com.solnetro.audio.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public class PreciseSleeper {
	private final AtomicLong accumulatedErrorNanos = new AtomicLong(0);
	private final long startNanos;
	private final long intervalNanos;

	public long getError() {
		return accumulatedErrorNanos.get();
	}
	
	public PreciseSleeper(long interval_nanos) {
		this.intervalNanos = interval_nanos;
		startNanos = System.nanoTime();
	}

	public static void spinWaitMicros(long micros) {
		long deadline = System.nanoTime() + micros * 1000;
		while (System.nanoTime() < deadline) {
			Thread.onSpinWait();
		}
	}

	public void preciseSleepNanos(long targetNanos) throws InterruptedException {
		final long start = System.nanoTime();
		long adjustedTargetNanos = targetNanos - accumulatedErrorNanos.get();
		final long end = start + adjustedTargetNanos;

		for (;;) {
			long remaining = end - System.nanoTime();
			if (remaining <= 0) break;

			// For very short sleeps, busy-spin to hit sub-ms precision.
			if (remaining > 1_000_000) {
				// Sleep most of it, but leave a little headroom
				LockSupport.parkNanos(remaining - 500_000); // leave ~0.5 ms slack
			} else {
				Thread.onSpinWait();
			}
		}

		long actualNanos = System.nanoTime() - start;
		// Measured against the unadjusted target: a 20 ms request taking 20.2 ms makes the next
		// one aim for 19.8 ms.
		accumulatedErrorNanos.addAndGet(actualNanos - targetNanos);
	}
}
