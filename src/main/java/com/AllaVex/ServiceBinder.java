package com.AllaVex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. A bound screen takes the service itself
 * from it: ((ServiceBinder) binder).service.get(), which is null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so a binder still held by a client does not keep a destroyed service in memory; get()
     * then returns null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
