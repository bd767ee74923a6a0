package com.mivorio.dev725318.app789114;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the part of the device for the app under Robolectric: it serves the stand-in remote
 * content (stubs/content) on localhost:8806, runs the services the app starts and binds on real
 * instances, gives every media source a length of TRACK_MILLIS, and launches screens as the
 * launcher does.
 */
final class Host implements AutoCloseable {
    /**
     * Every source is this long and prepares with no delay.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The paths the content server was asked for, in order. */
    final List<String> requests = new ArrayList<>();
    /** The intents the app has started services with, in order. */
    final List<Intent> started = new ArrayList<>();
    /** Paths the content server answers with 404, as if they were gone. */
    final Set<String> gone = Collections.synchronizedSet(new HashSet<>());
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final HttpServer content;
    private int startId;

    Host() throws IOException {
        // Fixed port, so only one Host can be open at a time; a second create fails to bind.
        // Backlog 0 means the system default.
        content = HttpServer.create(new InetSocketAddress("127.0.0.1", 8806), 0);
        content.createContext("/", exchange -> {
            // Resolved under stubs/content relative to the working directory.
            final File file = new File("stubs/content", exchange.getRequestURI().getPath());
            // The handler runs on the server's own threads, hence the lock here and the
            // synchronized set of gone paths.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            if (file.isFile() && !gone.contains(exchange.getRequestURI().getPath())) {
                final byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        content.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens bind the player; the device creates it and hands its binder over.
        final AudioService player = service(AudioService.class);
        // bindService from a screen then connects to this same instance, the one run() starts
        // commands on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    /** Starts a screen from its launcher entry and runs what its start sets going. */
    <A extends Activity> A launch(Class<A> type) {
        final ActivityController<A> screen = Robolectric.buildActivity(type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type)).setup();
        screens.add(screen);
        run();
        return screen.get();
    }

    /** Closes a screen as the user leaving it would. */
    void finish(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().destroy();
                // Returning straight after the removal keeps the loop from hitting a
                // ConcurrentModificationException.
                screens.remove(screen);
                return;
            }
        }
    }

    /** The instance that runs service type, created on first use. */
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Hands the intents the app has started services with to those services, then runs the main looper. */
    void run() {
        // Services started by an onStartCommand are picked up by the same loop. startId counts
        // across all services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets playback time pass. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Runs the device until condition holds, background work included; fails after 20 s. */
    void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline and real sleeps, because background threads do not follow the
        // looper's clock.
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        content.stop(0);
        // A copy, since finish removes from screens.
        for (ActivityController<?> screen : new ArrayList<>(screens)) {
            finish(screen.get());
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
