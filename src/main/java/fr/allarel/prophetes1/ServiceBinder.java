package fr.allarel.prophetes1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service. It holds the service weakly, so a
 * binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
