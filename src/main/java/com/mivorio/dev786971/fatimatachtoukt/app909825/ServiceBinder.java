package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a leaked binder does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
