package com.pelverel.mp3suaraayamhutan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder a service returns from onBind. A bound client reaches the service through
 * serviceRef; the reference is weak, so get() can return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
