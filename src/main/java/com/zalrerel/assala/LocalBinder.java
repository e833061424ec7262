/*
 * A Binder typed with the service it was created with. All work is passed to ServiceBinder.
 */
package com.zalrerel.assala;

import android.app.Service;

/** The binder a service hands out, typed with that service. */
public class LocalBinder<S extends Service> extends ServiceBinder {

    public LocalBinder(S service) {
        super(service);
    }
}
