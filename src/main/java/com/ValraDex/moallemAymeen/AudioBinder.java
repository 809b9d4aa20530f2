/*
 * Passes a service to clients that bind within the same process; the binder holds nothing else.
 */
package com.ValraDex.moallemAymeen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients in this process
 * take the service from {@link #serviceRef}, e.g.
 * {@code (AudioService) ((AudioBinder) binder).serviceRef.get()}. The reference is weak, so a
 * binder that outlives its service does not keep the service in memory.
 *
 * @param <T> the type of the service
 */
public class AudioBinder<T> extends Binder
{
	/** The service that created this binder; empty once the service has been collected. */
	public final WeakReference<T> serviceRef;

	/**
	 * @param service the service to hand to bound clients
	 */
	public AudioBinder(T service)
	{
		// Only a weak reference is kept, so get() may return null and callers must check for it.
		serviceRef = new WeakReference<>(service);
	}
}
