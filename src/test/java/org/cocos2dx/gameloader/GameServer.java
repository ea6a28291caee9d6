/*
 * Test helper: a small HTTP server on this machine that serves game zips from memory (HEAD, and
 * Range requests when asked to), a zip builder, and Android's part of a launch under Robolectric:
 * the real GameLoaderService's binder handed to bindService, and the main looper run until a
 * condition holds.
 */
package org.cocos2dx.gameloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class GameServer implements HttpHandler {
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    final AtomicInteger requests = new AtomicInteger();
    /** Advertise Accept-Ranges; answer Range requests with 206 unless ignoreRanges. */
    volatile boolean ranges;
    volatile boolean ignoreRanges;
    /** When set, a whole-file GET waits for it to open. */
    volatile CountDownLatch fullGate;
    /** When set, a Range request inside the file, neither its start nor its tail, waits for it. */
    volatile CountDownLatch rangeGate;
    private final HttpServer server;

    GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (ranges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else if (ranges && !ignoreRanges && range != null) {
            String[] span = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(span[0]);
            int length = Integer.parseInt(span[1]) - from + 1;
            if (from > 0 && from + length < body.length) {
                pass(rangeGate);
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + span[0] + "-" + span[1] + "/" + body.length);
            exchange.sendResponseHeaders(206, length);
            exchange.getResponseBody().write(body, from, length);
        } else {
            pass(fullGate);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Waits, at most 30 s, for the gate to open, if one is set. */
    private static void pass(CountDownLatch gate) {
        if (gate == null) {
            return;
        }
        try {
            gate.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A zip of the given name, content pairs. */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Runs the main looper, its clock following, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits for the service's load threads to end. */
    static void joinLoads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("game-load-")) {
                thread.join(30000L);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Runs the listener on each change of the status line or the error text. */
    static void watchTexts(Activity activity, final Runnable listener) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                listener.run();
            }
        };
        ((TextView) activity.findViewById(R.id.status)).addTextChangedListener(watcher);
        ((TextView) activity.findViewById(R.id.error_message)).addTextChangedListener(watcher);
    }

    /** The texts that the status line shows from now on, in order. */
    static List<String> recordStatuses(final Activity activity) {
        final List<String> statuses = new ArrayList<String>();
        watchTexts(activity, new Runnable() {
            @Override
            public void run() {
                statuses.add(text(activity, R.id.status));
            }
        });
        return statuses;
    }

    static void awaitShown(final Activity activity, final int id) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity, id);
            }
        });
    }

    static Intent intent(String zipUrl, String gameId) {
        return new Intent(GamePathHolder.ACTION_LOAD_GAME)
                .putExtra("zip_url", zipUrl)
                .putExtra("game_id", gameId);
    }

    /** Hands the real GameLoaderService's binder to bindService. */
    static void bindRealService() {
        Application app = RuntimeEnvironment.getApplication();
        GameLoaderService service = Robolectric.setupService(GameLoaderService.class);
        // Android does not call onServiceDisconnected on unbindService; Robolectric does by default.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GameLoaderService.class), service.onBind(new Intent()));
    }

    /** Starts CocosGameActivity with the real service behind its bindService. */
    static ActivityController<CocosGameActivity> launch(Intent intent) {
        bindRealService();
        return Robolectric.buildActivity(CocosGameActivity.class, intent).setup();
    }
}
