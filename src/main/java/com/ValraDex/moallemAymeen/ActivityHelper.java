/*
 * Gives the screens one static entry point for ad work: loading a banner into a container,
 * reacting to restart and stop, and starting an activity after a possible interstitial. The class
 * holds no state, so the calls may come in any order. Only startDeferred has an effect: it runs
 * the callback's start() at once on the caller's thread.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ad helper.
 * <p>
 * <b>Stand-in: this app has no ad service.</b> loadContentAd leaves the ad container empty,
 * startDeferred starts the activity at once (no interstitial first), and the lifecycle calls do
 * nothing.
 */
public final class ActivityHelper
{
	/**
	 * No instances; every member is static.
	 */
	private ActivityHelper ()
	{
	}

	/**
	 * Would load a banner into the container. Stand-in: the container stays empty.
	 */
	public static void loadContentAd (Activity activity, LinearLayout container)
	{
	}

	/**
	 * Tells the ad layer that a screen came back from the background. Stand-in: does nothing.
	 */
	public static void notifyRestart ()
	{
	}

	/**
	 * Starts the deferred activity, where an app with ads might first show an interstitial over
	 * the given activity. Stand-in: starts it at once.
	 */
	public static void startDeferred (Activity activity, DeferredStart deferredStart)
	{
		deferredStart.start();
	}

	/**
	 * Tells the ad layer that an activity stopped. Stand-in: does nothing.
	 */
	public static void onActivityStopped (Activity activity)
	{
	}
}
