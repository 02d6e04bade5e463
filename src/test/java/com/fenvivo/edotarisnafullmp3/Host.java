/*
 * All fake-host state lives in static fields that reset rebuilds, so each test and each launch
 * starts clean. Services come from service; pump drains started intents and hands them to deliver;
 * bind intents are answered with the real instance's binder; and AsyncTasks queue on a
 * PausedExecutorService that only pump runs. Tests call reset in setUp, and launch calls it again.
 * After that they use send, deliver, pump or advance to let work happen.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part of Android under Robolectric, and nothing more: one instance per service
 * class, started intents delivered to it (an IntentService's on its own worker thread), binds
 * served by the real instance, AsyncTasks run on a worker, broadcasts delivered by idling the main
 * looper, and media info for MediaPlayer.
 */
public final class Host {
    /** Length of every track MediaPlayer opens, in ms. */
    public static final int TRACK_MS = 5000;

    /**
     * One instance per service class, so started intents and binds reach the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists bind intents among the started ones; Android starts nothing for them. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Queue for AsyncTask work; nothing in it runs until pump calls runAll.
     */
    private static PausedExecutorService tasks;
    /**
     * Start ids keep rising across deliveries and are not reset between tests.
     */
    private static int startId;

    private Host() {
    }

    /** Gets ready for a new test: fresh services, worker and media info. */
    public static void reset() {
        services.clear();
        tasks = new PausedExecutorService();
        // From here on, executed AsyncTasks land in tasks, so a test decides when they run.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every data source reports a 5000 ms track, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        // The player is created before the binds are registered, because serveBind takes its
        // binder right away.
        AudioService player = service(AudioService.class);
        Intent start = new Intent("com.fenvivo.edotarisnafullmp3.audio.action.START", null, app(), AudioService.class);
        Intent cache = new Intent(app(), AudioCacheService.class);
        serveBind(start, player);
        // Binds using the player's play action also reach the player.
        serveBind(new Intent(player.getPlayAction(), null, app(), AudioService.class), player);
        serveBind(cache, service(AudioCacheService.class));
        // Only the start and cache intents are bind-only; a started intent with the play action is
        // still delivered by pump.
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
    }

    /** Binding with an intent like this one connects to the service's real binder. */
    private static void serveBind(Intent intent, Service service) {
        // onBind is called once here, so every later bind with a matching intent gets that same
        // binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts the screen as the launcher would and lets everything it starts run. */
    public static ActivityController<Audio281709> launch() {
        reset();
        // setup takes the activity through create, start, resume and visible before the pump runs
        // what it started.
        ActivityController<Audio281709> controller = Robolectric.buildActivity(Audio281709.class).setup();
        pump();
        return controller;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // An IntentService is built through buildIntentService so that its own onCreate starts
            // the worker looper deliver idles.
            if (IntentService.class.isAssignableFrom(cls)) {
                service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, new Intent(app(), cls)).create().get();
            }
            else {
                service = Robolectric.buildService(cls).create().get();
            }
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers one started intent to its service; an IntentService's worker finishes it first. */
    public static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            // Each delivery gets the next start id.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService keeps its worker looper in a private field; idling it makes the
                // command finish before deliver returns.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Runs started services, background tasks and main-thread work until nothing is left. */
    public static void pump() {
        // Each round idles the main looper, runs every queued task and drains the started
        // services. A round that ran a task or saw a started intent is followed by another, since
        // each of these can post, queue or start more work.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = tasks.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // Bind-only intents are consumed without delivery but still mark the round busy.
                // FilterComparison matches them while ignoring extras, so a bind intent that
                // carries extras is still skipped.
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    deliver(intent);
                }
                busy = true;
            }
        }
    }

    /** Lets time pass on the main thread (player progress, blinking), then pumps. */
    public static void advance(long ms) {
        // idleFor moves the main looper's clock forward and runs delayed messages that fall due
        // within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }
}
