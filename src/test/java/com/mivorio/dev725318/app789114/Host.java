package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of the device for the app under Robolectric: it serves the stand-in remote
 * content (stubs/content) on localhost:8806, runs the services the app starts and binds on real
 * instances, gives every media source a length of TRACK_MILLIS, and launches screens as the
 * launcher does.
 */
final class Host implements AutoCloseable {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The paths the content server was asked for, in order. */
    final List<String> requests = new ArrayList<>();
    /** The intents the app has started services with, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final HttpServer content;
    private int startId;

    Host() throws IOException {
        content = HttpServer.create(new InetSocketAddress("127.0.0.1", 8806), 0);
        content.createContext("/", exchange -> {
            final File file = new File("stubs/content", exchange.getRequestURI().getPath());
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            if (file.isFile()) {
                final byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        content.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens bind the player; the device creates it and hands its binder over.
        final AudioService player = service(AudioService.class);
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

    /** Row position of the screen's track list (R.id.recycler), laid out so that it exists. */
    View row(Activity screen, int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a view of the screen and runs what that starts. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** The screen's options menu, created and prepared as the action bar does. */
    Menu optionsMenu(Activity screen) {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the screen's options menu and runs what that starts. */
    void select(Activity screen, int itemId) {
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(itemId));
        run();
    }

    /** Long-presses a row and picks the context menu item of the given action group. */
    void contextAction(Activity screen, int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The text the screen last sent to share. */
    String sharedText(Activity screen) {
        final Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the device until condition holds, background work included; fails after 20 s. */
    void await(String what, Callable<Boolean> condition) throws Exception {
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
        for (ActivityController<?> screen : new ArrayList<>(screens)) {
            finish(screen.get());
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
