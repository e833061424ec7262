/*
 * Lets a bound client reach the service object. The reference is weak, so the binder alone does
 * not keep the service alive, and get() can return null.
 */
package com.zalrerel.assala;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a bound service of this app hands out: it holds a reference to the service itself. */
public class ServiceBinder extends Binder {

    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
