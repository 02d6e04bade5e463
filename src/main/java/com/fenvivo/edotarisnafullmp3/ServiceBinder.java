/*
 * Lets a bound local client reach the service object. Because the reference is weak, get() returns
 * null once the service has been collected.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; the client reads the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
