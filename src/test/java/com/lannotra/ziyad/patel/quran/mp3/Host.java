package com.lannotra.ziyad.patel.quran.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts, and lets
 * the main thread run until the services' worker threads have reported.
 */
final class Host {

    private static int startId;

    private Host() {
    }

    /**
     * Starts the next service that the app asked for, with its intent, as Android would; null when
     * there is none.
     */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> runNextService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
    }

    /**
     * Runs the main looper, and each service the app starts, until condition holds, for 10 seconds
     * at the most.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runNextService();
            Thread.sleep(10);
        }
    }
}
