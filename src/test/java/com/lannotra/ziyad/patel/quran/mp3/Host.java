/*
 * Drives Android's service and broadcast handling for Robolectric tests, so work the app hands to
 * its own services actually runs. runNextService turns an intent the app passed to startService
 * into a created and started service, and waitFor repeats idling the main looper and running such
 * services until a condition holds. listen registers a receiver that fills a thread-safe list, and
 * next drains matching intents from that list through waitFor. reset drops the
 * LocalBroadcastManager singleton so the next test gets a new one. server, url and respond set up
 * a loopback HTTP server and write a complete response to one exchange.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts, and lets
 * the main thread run until the services' worker threads have reported.
 */
final class Host {

    /**
     * Start id given to each service started by runNextService; it is pre-incremented, so the
     * first is 1, and reset() never clears it.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Starts the next service that the app asked for, with its intent, as Android would; null when
     * there is none.
     */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> runNextService() throws ClassNotFoundException {
        // The shadow application records intents passed to startService; each call takes out the
        // oldest one, so a given intent is run once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // Assumes an explicit intent: the service class is loaded from its component's class name.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each intent gets a new service instance: onCreate, then onStartCommand with flags 0 and
        // the next start id.
        return Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
    }

    /**
     * Runs the main looper, and each service the app starts, until condition holds, for 10 seconds
     * at the most.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Deadline of 10000 ms, checked only between rounds, so a round that blocks can run past
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main looper, including results that worker threads post
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            // At most one started service per round; a second queued intent waits for the next
            // round.
            runNextService();
            // Gives background threads time to work before the condition is checked again.
            Thread.sleep(10);
        }
    }

    /**
     * Collects the app's local broadcasts of these actions until reset().
     */
    static List<Intent> listen(String... actions) {
        // Copy-on-write because the receiver adds while next iterates and removes; iteration reads
        // a snapshot, so removing during the loop cannot throw.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches; adding the default category lets broadcasts
        // that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // The receiver stays registered until reset() discards this manager instance.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Waits for the next broadcast of action in received, and takes it out.
     */
    static Intent next(List<Intent> received, String action) throws Exception {
        // One-element array so the lambda, which may capture only effectively final locals, can
        // hand back the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Only the first match is removed, so repeated calls return broadcasts of one
                    // action in arrival order and leave the others.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Each test is a new process: the LocalBroadcastManager of this one, with the receivers of its
     * services and activities, goes.
     */
    static void reset() throws ReflectiveOperationException {
        // Reflection on the private static singleton field; once it is null, the next getInstance
        // builds a manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * An HTTP server on this machine's loopback address; port 0 takes a free one.
     */
    static HttpServer server(int port) throws IOException {
        // Backlog 0 leaves the queue length to the system; binding to loopback keeps the server
        // off other interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // The port comes from the bound address, so a server created with port 0 reports the port
        // actually taken.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Headers must be set before this call; the body length becomes the fixed Content-Length,
        // though a zero-length body makes HttpServer switch to chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
