/*
 * Wraps a service in a Binder so that a client bound in the same process can call it directly.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public final class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
