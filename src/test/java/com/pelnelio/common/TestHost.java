package com.pelnelio.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/**
 * What the tests play of the host: an HTTP server on 127.0.0.1 that serves bytes by path and answers
 * Range requests with 206, the main looper, and the messages that reached the game.
 */
public class TestHost {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path range" of each request, and the headers of the last request of each path. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Headers> headers = new ConcurrentHashMap<>();
    /** When set, an answer stops after its first half until the gate opens. */
    public volatile CountDownLatch gate;
    /** When set, Range is ignored and the whole file comes with 200, as from a server without ranges. */
    public volatile boolean ignoreRange;
    private final HttpServer server;

    public TestHost() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A thread pool lets a gated answer wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        headers.put(path, ex.getRequestHeaders());
        byte[] body = files.get(path);
        if (body == null) {
            // -1 means the answer has no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        if (range != null && !ignoreRange) {
            // Only the "bytes=from-" and "bytes=from-to" forms are read; e.g. bytes=100- on 50000
            // bytes answers 206 with bytes 100-49999/50000.
            String[] parts = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                // Clamped so an end past the file serves up to the last byte.
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
            code = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int length = to - from + 1;
        // The full length is sent up front, so the client expects the whole body even while the
        // gate holds back the rest.
        ex.sendResponseHeaders(code, length);
        try (OutputStream os = ex.getResponseBody()) {
            // Read once, so a gate swapped mid-answer cannot split one body between two latches.
            CountDownLatch waitFor = gate;
            // E.g. 50000 bytes: 25000 are sent, then 25000 more after the gate opens or 10 s pass.
            int half = waitFor == null ? length : length / 2;
            os.write(body, from, half);
            os.flush();
            if (waitFor != null) {
                waitFor.await(10, TimeUnit.SECONDS);
                os.write(body, from + half, length - half);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Gives an installed package a launcher activity, named "<package>.Main". */
    public static void addLauncher(Context context, String pkg) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the handler work that background threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** The messages handed to the game so far, as "name params". */
    public static List<String> gameMessages() {
        // Game messages are read back from the log under the helper's tag.
        return ShadowLog.getLogsForTag(AndroidNDKHelper.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }
}
