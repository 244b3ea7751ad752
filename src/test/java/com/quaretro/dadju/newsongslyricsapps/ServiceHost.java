package com.quaretro.dadju.newsongslyricsapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The platform's part in running the app's services, which Robolectric leaves out: Robolectric
 * creates services but runs none that a startService or startForegroundService call names. The
 * host hands each started intent to the running instance of its service (creating it first), lets
 * an IntentService's worker finish and destroys it once it stopped itself, lets AsyncTasks finish,
 * runs the main looper so that local broadcasts arrive, and repeats until nothing more is started.
 * It records the broadcasts that the services send to their clients.
 */
final class ServiceHost {
    /**
     * Only broadcasts with these actions are recorded. A new client broadcast must be added here
     * before a test can see it.
     */
    static final String[] CLIENT_BROADCASTS = {
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.STATUS_CHANGE",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DOWNLOADING",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DOWNLOADED",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.DELETED",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.LOADED",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.SAVED",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.CANCELLED",
            "com.quaretro.dadju.newsongslyricsapps.AudioCache.broadcast.ERROR",
            PlaylistManager.PLAYLIST_LOADED,
            PlaylistManager.PLAYLIST_NOT_LOADED,
            PlaylistManager.PLAYLIST_EXPANDED,
            PlaylistManager.PLAYLIST_SAVED,
            PlaylistManager.ERROR,
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so there is one instance per service, in creation order.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Grows with every start across all services, so no two onStartCommand calls share an id.
     */
    private int startId;

    ServiceHost() {
        // Each host is a new process of the app. Robolectric resets the framework's static state
        // between tests, but not the app's or the support library's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : CLIENT_BROADCASTS) {
            filter.addAction(action);
        }
        // An intent with categories matches only a filter holding each of them, so this lets
        // DEFAULT-category broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the intents as a client does, then runs all that they start.
     */
    void start(Intent... intents) {
        for (Intent intent : intents) {
            // Robolectric only queues these. run() delivers them.
            app.startService(intent);
        }
        run();
    }

    /**
     * The running instance of the service, created as the platform does on a first start or bind.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> serviceClass) {
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /**
     * Runs every service intent started so far, and all that those start in turn.
     */
    void run() {
        // Pending main-thread work and tasks may start services themselves, so they run before the
        // queue is read.
        idle();
        List<Intent> started = new ArrayList<>();
        // The whole queue is drained first. Services started while handling it are picked up by
        // the next pass.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null;
             next = shadowOf(app).getNextStartedService()) {
            started.add(next);
        }
        if (started.isEmpty()) {
            return;
        }
        List<Service> handled = new ArrayList<>();
        for (Intent intent : started) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Flags are 0: every start is treated as a first delivery, never a redelivery or
            // retry.
            service.onStartCommand(intent, 0, ++startId);
            // Each service is settled once per pass, even when it got several intents.
            if (!handled.contains(service)) {
                handled.add(service);
            }
        }
        for (Service service : handled) {
            if (service instanceof IntentService) {
                // onStartCommand only queues the intent on the IntentService's worker looper.
                // Idling that looper runs onHandleIntent.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                // Destroyed once it stopped itself, so a later start creates a new instance as the
                // platform would.
                if (shadowOf(service).isStoppedBySelf()) {
                    running.remove(service.getClass().getName()).destroy();
                }
            }
        }
        // Repeats until a pass starts nothing. Services that keep starting each other never end
        // this.
        run();
    }

    /**
     * Lets the main looper and the AsyncTasks that it starts finish.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // The result of await is ignored: after 10 seconds the host carries on even if tasks
            // are still running.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Delivers what the finished tasks posted back, such as onPostExecute and local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last recorded broadcast with that action, or null.
     */
    Intent received(String action) {
        // Later broadcasts win, so this is the most recent match.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        if (intent.getExtras() != null) {
            // Sorted keys give a stable order. Each key is cut to the part after its last dot.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }
}
