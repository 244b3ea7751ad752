package com.quaretro.dadju.newsongslyricsapps;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it hands the bound client the object it holds.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service=service;
	}

	/**
	 * Returns the object given to the constructor, on every call.
	 */
	public T getService(){
		return service;
	}
}
