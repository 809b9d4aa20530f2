/*
 * Hands out increasing int codes from one process-wide counter, so the first call returns 1, the
 * next 2.
 */
package com.ValraDex.moallemAymeen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent matches intents without their extras, so each
 * PendingIntent whose extras matter (a track index, a playlist load) takes its own code here.
 */
final class RequestCodes
{
	/** The last code handed out; codes are unique within the process. */
	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * @return a request code that no earlier call in this process has returned
	 */
	static int next()
	{
		// incrementAndGet is atomic, so callers on different threads never get the same code; the
		// counter restarts with each new process.
		return lastCode.incrementAndGet();
	}
}
