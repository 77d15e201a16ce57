/*
 * Drives AudioCacheService under Robolectric and collects what it broadcasts. start() registers
 * one local receiver for every AudioCache broadcast, starts the service with START, pumps run()
 * until the service exists, then binds to it to get the instance. startService() calls the service
 * directly, queues DOWNLOAD commands, pumps again and prints the collected broadcasts. run() is
 * the shared pump: each round it advances the main looper, drains background tasks, delivers
 * pending start intents and idles other loopers, and it stops only after a round with no work.
 * stop() destroys every created service.
 */
package com.syvavio.bts_all_wallpaper_songs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start. Robolectric is the Android host here, and this runner does the host's part: it starts
 * AudioCacheService with START and binds to it, makes -Dcache current, sends a DOWNLOAD for each of
 * the comma-separated -Durls, runs every service that the app starts until nothing is left to do,
 * and prints each AudioCache broadcast with its extras. The tests share its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {
    /**
     * The printing cuts these prefixes off by length, so every received action and extra key is
     * expected to begin with them.
     */
    static final String ACTION = "com.syvavio.bts_all_wallpaper_songs.AudioCache.action.";
    static final String BROADCAST = "com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.";
    static final String EXTRA = "com.syvavio.bts_all_wallpaper_songs.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order and printed in that order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    /**
     * Keyed by component class name, so each service is created once and later intents reach the
     * same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTask work waits here instead of running at once, until run() drains it with runAll().
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };
    /**
     * Shared by all services and incremented before each command, so ids start at 1 and never
     * repeat within a test.
     */
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // This must come before the service starts, or its first tasks would not land on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        final Intent intent = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        app.startService(intent);
        // The controller exists only after run() delivers the START intent, so the lookup below
        // must follow it, or get() returns null.
        run();
        service = ((AudioCacheBinder<AudioCacheService>) services.get(AudioCacheService.class.getName()).get().onBind(intent)).getService();
    }

    /**
     * Ends each service as Android does when the app goes, so that none hears the next run.
     */
    @After
    public void stop() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    Intent command(final String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    /**
     * Runs each service that the app started, with the intents it was sent, the work that they
     * hand to other threads and the main looper, until nothing is left to do.
     */
    void run() throws Exception {
        // One pass of the loop is a round; any work found in a round forces another round.
        for (boolean busy = true; busy; ) {
            // Time passes between rounds, as it does on a device.
            shadowMainLooper().idleFor(Duration.ofMillis(1));
            // runAll() returns how many tasks it ran, so zero means nothing was waiting.
            busy = background.runAll() > 0;
            // Each delivered intent counts as work, because a command may queue more tasks or
            // start other services.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                final String name = intent.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Loopers whose threads have ended are skipped.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            // Messages still queued, such as delayed ones, keep the loop going; the 1 ms step each
            // round eventually brings them due.
            busy |= !shadowMainLooper().isIdle();
        }
    }

    @Test
    public void startService() throws Exception {
        // The songs stay in target/storage/Music after the run.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "storage").toAbsolutePath());
        final String cache = System.getProperty("cache");
        // This direct call happens before the DOWNLOAD intents are delivered in run(), so they
        // find this cache already current.
        if (cache != null) service.switchCurrentCache(cache, true);
        // An unset or empty property splits to one empty string, and "a,,b" yields an empty middle
        // entry; the length check skips both.
        for (String url : System.getProperty("urls", "").split(","))
            if (url.length() > 0) app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        run();
        for (Intent intent : broadcasts) {
            // For example, a DOWNLOADED broadcast with EXTRA + "FROM_URI" set to u prints
            // "DOWNLOADED FROM_URI=u".
            final StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
            final Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(EXTRA.length())).append('=').append(extras.get(key));
            System.out.println(line);
        }
    }
}
