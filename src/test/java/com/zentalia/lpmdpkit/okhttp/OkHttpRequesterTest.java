/*
 * Checks that OkHttpRequester delivers its result on the main thread, using a loopback HTTP server
 * that records what each request carried. The server's /api route saves the request body and the
 * X-Token header, joined by "|", into received, and replies 201 with a small JSON body. Each test
 * passes a Recorder as the callback. Recorder.await then runs the main looper until exactly one of
 * onSuccess or onError has fired, so the callback only runs when the test pumps the looper.
 */
package com.zentalia.lpmdpkit.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.galsaza.AudioCast.R;
import standin.LoopbackHttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device kit's HTTP requester against a server on this machine: the answer, or the failure,
 * reaches the callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpRequesterTest {

    /**
     * A new server is started before each test and stopped after it, so no route or port carries
     * over between tests.
     */
    private LoopbackHttpServer server;
    /**
     * Written on the server's handler thread and read by the test only after the callback has
     * arrived.
     */
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = new LoopbackHttpServer().route("/api", exchange -> {
            // Joins body and header with "|", so "cmd=play" sent with X-Token "t1" becomes
            // "cmd=play|t1".
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "|" + exchange.getRequestHeaders().getFirst("X-Token"));
            return LoopbackHttpServer.reply(201, "{\"status\":\"OK\"}");
        }).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postsTheBodyAndHeadersAndHandsTheAnswerToTheMainThread() throws Exception {
        Recorder callback = new Recorder();
        // The empty braces create an anonymous subclass of OkHttpRequester and call sendRequest on
        // it.
        new OkHttpRequester() { }.sendRequest(
                server.url("/api"), callback,
                Collections.singletonList(new OkHttpRequester.HeaderPair("X-Token", "t1")), "cmd=play");

        HttpResponse response = (HttpResponse) callback.await();
        assertNull(callback.error);
        assertEquals("cmd=play|t1", received.get());
        assertEquals(201, response.code);
        assertEquals("{\"status\":\"OK\"}", response.body);
        assertTrue(response.isSuccessful());
        // The recorded thread must be the main looper's thread, which shows the answer was posted
        // there rather than run on the network thread.
        assertSame(Looper.getMainLooper().getThread(), callback.thread);
        // the app's resources, made by aapt, are the ones Robolectric loaded
        assertEquals("AudioCast",
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void aRefusedConnectionReachesOnError() throws Exception {
        int closedPort;
        // Binding port 0 takes a free loopback port. The try block closes the socket again, so
        // nothing listens on closedPort and the request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Recorder callback = new Recorder();
        new OkHttpRequester() { }.sendRequest("http://127.0.0.1:" + closedPort + "/api", callback,
                null, "");

        // The result stays null because only onError ran. await still asserts that a callback
        // arrived.
        assertNull(callback.await());
        assertNotNull(callback.error);
    }

    /** Records the one callback and the thread it ran on. */
    private static class Recorder extends OkHttpRequester.ResultCallback<Object> {
        Object result;
        Exception error;
        Thread thread;
        /**
         * Set last in both callbacks. await polls this flag.
         */
        boolean done;

        @Override
        public void onError(Exception ex) {
            error = ex;
            thread = Thread.currentThread();
            done = true;
        }

        @Override
        public void onSuccess(Object response) {
            result = response;
            thread = Thread.currentThread();
            done = true;
        }

        /**
         * Polls for up to 10 s. Each pass runs every task queued on the main looper, which is
         * where the requester posts the callback, then sleeps 20 ms. It fails with "no callback"
         * if neither method fired in that time.
         */
        Object await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no callback", done);
            return result;
        }
    }
}
