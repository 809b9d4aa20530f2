/*
 * Wraps a Handler on the main looper and a Runnable that runs the given task and then posts itself
 * again, so that once posted the task repeats for as long as the Runnable stays queued.
 */
package com.ValraDex.moallemAymeen;

import android.os.Handler;
import android.os.Looper;

/**
 * A periodic ticker that runs a task on the main thread every {@link #INTERVAL_MS}, on a
 * {@link Handler}; the screens give it the task that makes their current-time view blink. The
 * screens only construct it: none of them starts it.
 */
final class BlinkTimer
{
	/** The time between two ticks, in milliseconds. */
	private static final long INTERVAL_MS = 500L;

	private final Handler handler;
	/** Runs the task and posts itself again, one interval later. */
	private final Runnable tick;

	/**
	 * @param task the work of each tick; it runs on the main thread
	 */
	BlinkTimer(final Runnable task)
	{
		handler = new Handler(Looper.getMainLooper());
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// The next tick is posted after the task has run, so the 500 ms count from the end
				// of each run and the ticks drift by the task's own duration.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}
}
