/*
 * Reset works by clearing a static instance field through reflection. Waiting polls a condition
 * between main-looper idles. The server queues each request before answering it, so a test can
 * take requests in arrival order.
 */
package com.torsato;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.torsato.config.AppInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.DeviceInfo;
import com.torsato.config.LogFileManager;
import com.torsato.config.OnlineStatusTracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared by the SDK tests: fresh singletons, a recording local server, bounded waits. */
public final class TestSupport {

    /** The SDK singletons outlive a test in Robolectric's sandbox; each test starts from fresh ones. */
    public static void resetSingletons() throws Exception {
        // Every listed class must declare a static field named instance, or getDeclaredField
        // throws. setAccessible lets a private field be written.
        Class<?>[] classes = {AppInfo.class, ConfigManager.class, LogFileManager.class,
                OnlineStatusTracker.class, TorsaTo.class, DeviceInfo.class};
        for (Class<?> c : classes) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper before each check so tasks posted by the code under test run first.
        // Between tries it sleeps 10 ms, and after 10 s of wall time it fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }

    /**
     * One recorded request: headers is the exchange's own Headers object, and body is read whole
     * before the answer is sent.
     */
    public static final class Request {
        public String method;
        public String uri;
        public Headers headers;
        public byte[] body;

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** An HTTP server on 127.0.0.1 at an ephemeral port that records every request it answers. */
    public static final class Server implements AutoCloseable {
        /**
         * Filled by the server's handler threads and drained by take. It is unbounded, so no
         * request is dropped.
         */
        private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        private final HttpServer http;

        public Server() throws IOException {
            // Port 0 asks the system for a free port and backlog 0 keeps the system default; url
            // reads the chosen port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        /** Answers requests under the path with the status, body and header name/value pairs. */
        public Server answer(String path, int status, byte[] body, String... headers) {
            // Contexts match by path prefix. The request is queued before any reply is sent, so
            // once the client has its answer, take can return the request.
            http.createContext(path, ex -> {
                Request r = new Request();
                r.method = ex.getRequestMethod();
                r.uri = ex.getRequestURI().toString();
                r.headers = ex.getRequestHeaders();
                r.body = ex.getRequestBody().readAllBytes();
                requests.add(r);
                // headers are read in name/value pairs, so an odd count throws when a request is
                // answered.
                for (int i = 0; i < headers.length; i += 2) {
                    ex.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                // A length of -1 tells HttpServer the reply has no body, so an empty array gives a
                // reply with no content.
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /**
         * Returns the oldest unread request, waiting up to 10 s and failing the test if none
         * arrives.
         */
        public Request take() throws InterruptedException {
            Request r = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no request in 10 s", r);
            return r;
        }

        @Override
        public void close() {
            http.stop(1); // lets an answer in progress finish
        }
    }
}
