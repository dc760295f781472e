package com.jallato.djpipipicalonmanturemixoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the services that the app starts as Android would: one instance per class, created on
 * its first start, each start handed to onStartCommand, an IntentService's queue worked off on its
 * own thread, and a service that stopped itself destroyed.
 */
final class Services {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    /**
     * Waits for the IntentServices' threads, destroys the services that stopped themselves, then
     * runs every pending start, and the starts that those make, with the main looper idled.
     */
    static void run() throws Exception {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            Service service = controller.get();
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass());
                controller.destroy();
            }
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /**
     * Hands one intent to its service, as startService would, and runs it to the end.
     */
    static <T extends Service> T start(Intent intent) throws Exception {
        T service = send(intent);
        run();
        return service;
    }

    /**
     * Hands one intent to its service's onStartCommand and returns while an IntentService's thread
     * may still work on it; run() waits for that thread and destroys a service that stopped itself.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T send(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        Service service = controller.get();
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    /**
     * Forgets the services of the last test.
     */
    static void reset() {
        running.clear();
    }
}
