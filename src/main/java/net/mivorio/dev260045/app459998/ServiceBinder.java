/*
 * Binder that carries only a weak reference to the service it was made for; serviceRef.get()
 * returns null once that service has been garbage-collected.
 */
package net.mivorio.dev260045.app459998;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: the bound client takes the service from serviceRef.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
