package com.velronex.jordandev;

import android.os.Binder;

/**
 * Binder returned by onBind. It hands the service itself to the binding client.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
