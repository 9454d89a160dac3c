/*
 * Lets a bound client in the same process reach the service object itself. The reference is weak,
 * so service.get() returns null once the service is collected, and callers must check for that.
 */
package com.mivorio.dev230101.app214410;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: a weak reference to the service itself, so that clients in
 * the same process call it directly.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder (T service)
	{
		this.service = new WeakReference<> (service);
	}
}
