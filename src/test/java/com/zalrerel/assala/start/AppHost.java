/*
 * Stands in for the Android system around the app under Robolectric. The constructor sets up the
 * MediaPlayer and storage shadows, starts one content server per JVM, clears the cache index, and
 * creates the bound services so that bindService returns their binders. settle drains the main
 * looper and the queue of started-service intents. It routes each intent to the bound instance or
 * to a fresh instance that is destroyed afterwards. until and waitFor poll a condition with settle
 * as the step. Callers build the host before launching an activity, settle after each action and
 * call stop at the end.
 */
package com.zalrerel.assala.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalrerel.assala.AudioCacheService;
import com.zalrerel.assala.AudioService;
import com.zalrerel.assala.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric, in place of the system: it runs the bound services for real,
 * hands their binders to bindService, delivers every started-service intent, describes
 * MediaPlayer's sources, mounts the shared storage and serves the content stand-in at
 * localhost:8765.
 */
public final class AppHost {

    /** Where the track arrays expect the content stand-in. */
    public static final int CONTENT_PORT = 8765;
    /** Every MediaPlayer source plays as a track of this length (ms), prepared at once. */
    public static final int TRACK_MS = 180000;

    /**
     * Action prefix: each action is this prefix plus a name, such as "audio.action.START".
     */
    private static final String PKG = "com.zalrerel.assala.";
    /** The stand-in this JVM started. */
    private static ContentServer content;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created controller per bound service class. settle uses it to route started intents to
     * the same instance, and stop destroys it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<>();
    /**
     * Shared across all started intents and raised before each use, so the first start id is 1 and
     * no two are equal.
     */
    private int startId;

    /** Sets the host up for one run of the app (one test). */
    public AppHost() {
        // Every source reports a duration of TRACK_MS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startContent();
        // a new process holds no cache index yet
        AudioCacheService.putCache("audio_cache.dat", null);
        // Both actions map to the same instance, so bindService with either one gets that
        // instance's binder.
        bind(AudioService.class, PKG + "audio.action.START", PKG + "audio.action.PLAY");
        bind(AudioCacheService.class, PKG + "AudioCache.action.START");
    }

    /**
     * Starts the stand-in on its port for the rest of this JVM. When another run holds the port (and
     * may end before this one), the stand-in listens on a free port instead, and this JVM's requests
     * for the port go to it as to a proxy.
     */
    private static synchronized void startContent() {
        // The server is static and guarded by synchronized, so it starts once per JVM and later
        // hosts reuse it.
        if (content != null) {
            return;
        }
        content = new ContentServer(new File("stubs/content"));
        try {
            try {
                // The result of this start is ignored because the port is already known.
                content.start(CONTENT_PORT);
            } catch (IOException busy) {
                // start(0) returns the port the system chose, and route sends port-8765 traffic
                // there.
                route(content.start(0));
            }
        } catch (IOException e) {
            // A failure on the free port as well fails the run.
            throw new AssertionError("the content stand-in cannot start", e);
        }
    }

    private static void route(int port) {
        // The previous selector is kept so that every other URI keeps its usual routing.
        final ProxySelector others = ProxySelector.getDefault();
        final List<Proxy> standIn = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPort() == CONTENT_PORT ? standIn : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                others.connectFailed(uri, address, e);
            }
        });
    }

    /** Creates the service and answers bindService for each action with its binder. */
    private void bind(Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        bound.put(type, controller);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind is called once per action here. Robolectric then hands that binder to any
            // bindService call with a matching intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    /** The running instance of a bound service. */
    public <S extends Service> S service(Class<S> type) {
        // type must be one of the classes bound in the constructor, or bound.get returns null.
        return type.cast(bound.get(type).get());
    }

    /**
     * Runs the main looper and the services started so far, as the system would, until nothing is
     * left to run: a bound service takes the intent on its instance, an IntentService in a new
     * instance whose worker thread is awaited.
     */
    public void settle() {
        // Idling first queues any services that main-looper work starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is re-read after every intent, so services started by other services are also
        // run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(started);
            if (bound.containsKey(type)) {
                bound.get(type).get().onStartCommand(started, 0, ++startId);
            } else {
                ServiceController<? extends Service> worker =
                        Robolectric.buildService(type, started).create().startCommand(0, ++startId);
                // An IntentService stops itself once its worker thread has drained its queue.
                // Until then the main looper is idled so the worker's posts are delivered.
                if (worker.get() instanceof IntentService) {
                    waitFor(() -> shadowOf(worker.get()).isStoppedBySelf(), type.getSimpleName() + "'s work",
                            () -> shadowOf(Looper.getMainLooper()).idle());
                }
                // Each unbound intent gets its own instance, which is destroyed so the next intent
                // builds a new one.
                worker.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles the app until condition holds (work on other threads included), at most 10 s. */
    public void until(BooleanSupplier condition, String what) {
        // Settling first means the condition is first checked after all queued work has run.
        settle();
        waitFor(condition, what, this::settle);
    }

    private static void waitFor(BooleanSupplier condition, String what, Runnable step) {
        // step runs after each failed check. Between checks the loop sleeps 5 ms, and after 10000
        // ms without success it fails with the description.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); step.run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the bound services, as the system does when the app goes. */
    public void stop() {
        for (ServiceController<? extends Service> controller : bound.values()) {
            controller.destroy();
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service " + intent.getComponent(), e);
        }
    }
}
