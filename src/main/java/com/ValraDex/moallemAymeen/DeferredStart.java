/*
 * Holds an activity and an intent together so the launch can happen later; start() calls
 * startActivity on that activity with that intent.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start held back until ActivityHelper.startDeferred lets it go (in an app with ads,
 * after an interstitial has been shown).
 */
public class DeferredStart
{
	private final Activity activity;
	private final Intent intent;

	public DeferredStart (Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * Starts the intent from the activity it was made with.
	 */
	void start ()
	{
		activity.startActivity(intent);
	}
}
