/*
 * Exercises the HTTP client against a local TestSupport server. It covers query and form encoding,
 * one redirect hop per call, gzip bodies, refused requests, and how ActiveCodeManager reports
 * failures. send() wraps one ApiRequest in a fresh HttpClient and executes it synchronously;
 * text() decodes the body as UTF-8. Each test registers its answers first, then sends, then reads
 * the recorded request with take().
 */
package com.torsato.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.torsato.TestSupport;
import com.torsato.bean.UserInfo;
import com.torsato.config.AppInfo;
import com.torsato.listener.ILoginListener;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static HttpResponse send(String method, String url, QueryParams params) throws Exception {
        return new HttpClient().setRequest(new ApiRequest(method, url, params)).execute();
    }

    private static String text(HttpResponse response) {
        return new String(response.getResponseBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void getAppendsQueryAndPostSendsForm() throws Exception {
        server.answer("/get", 200, "got".getBytes()).answer("/post", 200, "posted".getBytes());
        // A non-ASCII key and a value with a space show the encoding: UTF-8 bytes are
        // percent-escaped, so 名 becomes %E5%90%8D, and the space becomes '+'.
        QueryParams params = new QueryParams().add("a", "1").add("名", "值 x");

        assertEquals("got", text(send("GET", server.url("/get"), params)));
        TestSupport.Request get = server.take();
        assertEquals("GET", get.method);
        assertEquals("/get?a=1&%E5%90%8D=%E5%80%BC+x", get.uri);

        HttpResponse response = send("POST", server.url("/post"), params);
        assertEquals(200, response.getResponseCode());
        assertEquals("posted", text(response));
        TestSupport.Request post = server.take();
        assertEquals("/post", post.uri);
        // POST sends the same encoded pairs as its body, with the form content type and a
        // Content-Length equal to the body's byte count.
        assertEquals("a=1&%E5%90%8D=%E5%80%BC+x", post.text());
        assertEquals(String.valueOf(post.body.length), post.headers.getFirst("Content-Length"));
        assertEquals("application/x-www-form-urlencoded", post.headers.getFirst("Content-Type"));
    }

    @Test
    public void redirectIsFollowedOnce() throws Exception {
        // /old redirects to /hop, which redirects to /new; each execute is expected to take
        // exactly one hop.
        server.answer("/old", 302, new byte[0], "Location", server.url("/hop"))
                .answer("/hop", 302, new byte[0], "Location", server.url("/new"))
                .answer("/new", 200, "moved".getBytes());
        // the connection's own following is off, so the client's single hop is what is seen
        HttpURLConnection.setFollowRedirects(false);
        try {
            ApiRequest request = new ApiRequest("GET", server.url("/old"), null);
            HttpClient client = new HttpClient().setRequest(request);
            // The first execute moves from /old to /hop and returns /hop's own 302 instead of
            // following it, while rewriting the request's URL to /hop.
            assertEquals(302, client.execute().getResponseCode());
            assertEquals(server.url("/hop"), request.getUrl());
            // the request keeps the new place: the next call starts there
            assertEquals("moved", text(client.execute()));
            assertEquals(server.url("/new"), request.getUrl());
        } finally {
            // Restored in finally because setFollowRedirects is a JVM-wide static that would
            // otherwise change later tests.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void gzipAnswerIsUnpacked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream through try-with-resources writes the trailer before the bytes
        // are taken.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("解压后".getBytes(StandardCharsets.UTF_8));
        }
        // The Content-Encoding header marks the body as gzip, so the client must inflate it back
        // to the original UTF-8 text.
        server.answer("/gz", 200, bytes.toByteArray(), "Content-Encoding", "gzip");
        assertEquals("解压后", text(send("GET", server.url("/gz"), null)));
    }

    @Test
    public void badRequestsAreRefused() {
        // An empty URL and a non-HTTP scheme are refused before any connection is made.
        assertThrows(IllegalArgumentException.class, () -> send("GET", "", null));
        assertThrows(IllegalArgumentException.class, () -> send("GET", "ftp://127.0.0.1/x", null));
        server.answer("/put", 200, "no".getBytes());
        // /put has an answer, so the PUT case fails on its method rather than on a missing route.
        assertThrows(IllegalArgumentException.class, () -> send("PUT", server.url("/put"), null));
    }

    @Test
    public void refusedActivationFailsOnMainThread() throws Exception {
        server.answer("/activate", 200, "{\"code\":1,\"msg\":\"激活码无效\"}".getBytes(StandardCharsets.UTF_8))
                .answer("/down", 500, new byte[0]);
        final List<String> failures = new ArrayList<>();
        ILoginListener listener = new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                fail("activated");
            }

            @Override
            public void onFailed(String msg) {
                // Results must be delivered on the main looper's thread; each one is kept for the
                // checks below.
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                failures.add(msg);
            }

            @Override
            public void onCancel() {
                fail("cancelled");
            }
        };
        UserInfo user = new UserInfo("u1", "nick", "tk");

        AppInfo.getInstance().putString("activeUrl", server.url("/activate"));
        ActiveCodeManager.getInstance().activate(RuntimeEnvironment.getApplication(), "ABC", listener, user);
        String body = server.take().text();
        assertTrue(body, body.contains("code=ABC") && body.contains("uid=u1"));
        // A refusal is reported as "code:", the server's code, a comma and its msg: code 1 with
        // its message gives "code:1,激活码无效".
        TestSupport.await(() -> failures.size() == 1);
        assertEquals("code:1,激活码无效", failures.get(0));

        AppInfo.getInstance().putString("activeUrl", server.url("/down"));
        ActiveCodeManager.getInstance().activate(RuntimeEnvironment.getApplication(), "ABC", listener, user);
        TestSupport.await(() -> failures.size() == 2);
        // An HTTP 500 gives the client-side code -9999 and a fixed message, not any server text.
        assertEquals("code:-9999,激活请求失败", failures.get(1));
    }
}
