/*
 * The service is held only through a WeakReference, so the binder does not keep it reachable;
 * serviceReference.get() returns null once the service has been collected.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: they reach the service through the weak reference.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
