package com.Soldeno.DangdutNewPalapa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. Clients in the same process reach the service through
 * serviceRef; the reference is weak so a leaked binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
