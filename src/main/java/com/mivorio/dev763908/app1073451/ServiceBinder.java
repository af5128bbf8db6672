package com.mivorio.dev763908.app1073451;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: clients reach the service through {@link #serviceRef}.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
