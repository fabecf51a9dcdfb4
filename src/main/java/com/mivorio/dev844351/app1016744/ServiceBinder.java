package com.mivorio.dev844351.app1016744;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients read the service from serviceRef; the
 * weak reference lets a destroyed service be collected even while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
