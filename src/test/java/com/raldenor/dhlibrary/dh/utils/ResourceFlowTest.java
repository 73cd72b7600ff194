/*
 * Drives the resource pipeline end to end against routes on the harness server. First the bundled
 * core files are copied into storage. Then a CDN base is fetched after login, a CDN version.vs
 * listing newer versions is stored, and the changed files are downloaded one at a time, with pause
 * and resume sent as SDK messages. A second test checks the WebView interceptor, which answers CDN
 * URLs from stored files or streams them from the CDN while saving them. Progress is read from the
 * tx.db tables and from the harness's record of requests, and a fresh ShellHarness h is built for
 * each test and closed after it.
 */
package com.raldenor.dhlibrary.dh.utils;

import static com.raldenor.dhlibrary.dh.ShellHarness.reply;
import static com.raldenor.dhlibrary.dh.ShellHarness.text;
import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.raldenor.dhlibrary.dh.ShellHarness;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceFlowTest {
    private static final String CORE = "raldenor_resource/coreRes/";
    private ShellHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /**
     * Reads one bundled asset under CORE whole. Core files are stored under the MD5 of their
     * resource path, so callers pass names such as MyMD5Util.getStrMD5(path) or entries of
     * fileList.txt.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = h.activity.getAssets().open(CORE + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Gives curversion from the first row of the tx.db table whose column equals arg, or -1 when
     * no row matches. Only arg is bound; table and column are spliced into the SQL, so they must
     * be the fixed names used in these tests.
     */
    private int version(String table, String where, String arg) {
        try (SQLiteDatabase db = new MySqliteHelper(h.activity, "tx.db").getReadableDatabase();
             Cursor c = db.rawQuery("SELECT curversion FROM " + table + " WHERE " + where + " = ?", new String[]{arg})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void coreResourcesAreCopiedThenTheCdnUpdatesChangedFilesUntilPaused() throws Exception {
        h.startSdk();
        RaldenorConfig.isHandleUpdateAPK = false;
        RaldenorConfig.isEnableDownRes = true;
        // One download slot means the changed files are fetched strictly one after another, which
        // is what lets the pause be tested while only the first is in flight.
        RaldenorConfig.MAX_TASK_COUNT = 1;

        // The CDN's version.vs: every shipped file at version 2 with new content.
        byte[] shipped = asset(MyMD5Util.getStrMD5("res/version.vs"));
        ByteArrayOutputStream cdnVs = new ByteArrayOutputStream();
        List<String> changed = new ArrayList<>();
        // Each record is a length byte and the name, a length byte and the version text, then a
        // 32-byte MD5 hex. For a 15-byte name the cursor moves 1+15, then 1+1+32 past the version
        // "1".
        for (int i = 0; i < shipped.length; ) {
            String name = new String(shipped, i + 1, shipped[i], StandardCharsets.UTF_8);
            i += 1 + shipped[i];
            assertEquals("1", new String(shipped, i + 1, shipped[i], StandardCharsets.UTF_8));
            i += 1 + shipped[i] + 32;
            byte[] content = ("v2 " + name).getBytes(StandardCharsets.UTF_8);
            // Records are rebuilt in the same layout with version "2" and the MD5 of the content
            // each route serves. name.length() is written as the byte count, so names must be
            // ASCII.
            cdnVs.write(name.length());
            cdnVs.write(name.getBytes(StandardCharsets.UTF_8));
            cdnVs.write(1);
            cdnVs.write('2');
            cdnVs.write(MyMD5Util.getFileMD5(content).getBytes(StandardCharsets.UTF_8));
            // version.vs is the list itself, so it gets no file route here and is not counted as a
            // changed file.
            if (!name.equals("res/version.vs")) {
                changed.add(name);
                h.route("/res/" + name, text("v2 " + name));
            }
        }
        CountDownLatch release = new CountDownLatch(1);
        String first = changed.get(0);
        // Re-routes the first changed file so its answer waits on release; the pause is sent while
        // this download is still open.
        h.route("/res/" + first, heldUntil(release, "v2 " + first));
        h.route("/res/res/version.vs", (exchange, body) -> reply(exchange, 200, cdnVs.toByteArray()));
        CountDownLatch checked = new CountDownLatch(1); // the CDN is asked after login: it answers once the copy is checked
        // The data field is the CDN base, and files are then asked as base plus resource path,
        // e.g. /res/res/version.vs.
        h.route("/cdn", heldUntil(checked, "{\"data\":\"" + h.base + "/res/\"}"));

        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");
        assertTrue(waitFor(() -> h.calls.contains("login")));

        // fileList.txt holds the MD5 names of all core files, one per line, and each must be in
        // storage byte for byte before the CDN has answered.
        File store = new File(MyResourceHelper.getResourcePath());
        for (String md5Name : new String(asset(MyMD5Util.getStrMD5("fileList.txt")), StandardCharsets.UTF_8).split("\n")) {
            assertArrayEquals(asset(md5Name), Files.readAllBytes(new File(store, md5Name).toPath()));
        }
        // While the CDN answer is held, the version row and the file rows stay at the shipped
        // version 1.
        assertEquals(1, version("VersionInfo", "_id", "1"));
        assertEquals(1, version("FileInfos", "filepath", first));
        checked.countDown();

        // The game pauses while the first changed file is on its way: nothing new starts.
        assertTrue(waitFor(() -> !h.receivedAt("/res/" + first).isEmpty()));
        // The pause is posted to the SDK, and idling the main looper applies it before the held
        // download is let go.
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_PAUSE_ALL_DOWNLOADS);
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        // The download already in flight still finishes: its row reaches 2 and the new content is
        // saved under the file's MD5 name.
        assertTrue(waitFor(() -> version("FileInfos", "filepath", first) == 2));
        assertEquals("v2 " + first, new String(Files.readAllBytes(
                new File(store, MyMD5Util.getStrMD5(first)).toPath()), StandardCharsets.UTF_8));
        // The CDN's version.vs is stored exactly as it was served.
        assertArrayEquals(cdnVs.toByteArray(), Files.readAllBytes(
                new File(store, MyMD5Util.getStrMD5("res/version.vs")).toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the freed slot is passed on after a delay
        // Gives a background download time to start if the slot were handed on; the second changed
        // file must not have been requested.
        Thread.sleep(300);
        assertTrue(h.receivedAt("/res/" + changed.get(1)).isEmpty());

        // After resume every changed file reaches version 2 with exactly one request each, so the
        // first one is not fetched again.
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_START_UP_ALL_DOWNLOADS);
        for (String name : changed) {
            assertTrue(name, waitFor(() -> version("FileInfos", "filepath", name) == 2));
            assertEquals(1, h.receivedAt("/res/" + name).size());
        }
    }

    /**
     * Returns a route that blocks the server thread on the latch for up to 10 s, then answers the
     * text. On timeout or interrupt it still answers, so a missed release shows as a delay, not a
     * hang.
     */
    private static ShellHarness.Route heldUntil(CountDownLatch latch, String text) {
        return (exchange, body) -> {
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            text(text).handle(exchange, body);
        };
    }

    /**
     * Feeds the WebView's client a request built as a dynamic proxy. getUrl gives the URL,
     * getRequestHeaders an empty map, boolean methods false, and any other method "GET", which
     * covers getMethod. A null result means the WebView loads the URL itself.
     */
    private static WebResourceResponse request(WebView page, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getName().equals("getRequestHeaders") ? Map.of()
                        : method.getReturnType() == boolean.class ? false : "GET");
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request);
    }

    @Test
    public void thePageIsServedFromStorageOrStreamedAndStoredFromTheCdn() throws Exception {
        StubServer server = new StubServer(0).start();
        try {
            h.startSdk();
            RaldenorConfig.isHandleUpdateAPK = false;
            RaldenorConfig.updateDownloadPath = "hero/";
            // The CDN base is now asked of the stub server; main.js below is compared with
            // stubs/server/cdn/res/main.js, the file it serves.
            RaldenorConfig.GAME_RES_CDN_GET_URL = server.url("/cdn_url");
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");
            assertTrue(waitFor(() -> h.calls.contains("login") && MyResourceHelper.isVersionVsIsValid()));
            synchronized (MyResourceHelper.class) { // initVersionVs has posted its notice, which hides the image
            }
            // The empty synchronized block is a barrier on MyResourceHelper's lock, and idling
            // then runs what initVersionVs posted.
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = (WebView) RaldeNorSDK.getInstance().getWebView().getView();
            String cdn = server.url("/cdn/");

            // A CDN URL with a query string is matched by its path: config.json comes from storage
            // with the JSON MIME type and the bundled bytes.
            WebResourceResponse stored = request(page, cdn + "res/config.json?v=1");
            assertEquals("application/json", stored.getMimeType());
            assertArrayEquals(asset(MyMD5Util.getStrMD5("res/config.json")), stored.getData().readAllBytes());
            // A URL outside the CDN gives null, leaving the load to the WebView.
            assertNull(request(page, server.url("/game/index.html")));

            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_WEB, server.url("/game/index.html"));
            shadowOf(Looper.getMainLooper()).idle();
            // After SHOW_WEB the background image is visible, and the checks below find it hidden
            // once main.js has been streamed.
            assertEquals(View.VISIBLE, h.bg.getVisibility());
            assertEquals(1, version("FileInfos", "filepath", "res/main.js"));
            byte[] served = Files.readAllBytes(new File("stubs/server/cdn/res/main.js").toPath());
            // main.js is stored at version 1 and asked with v=2, so it is streamed from the CDN;
            // the caller gets the CDN bytes while a copy is written.
            assertArrayEquals(served, request(page, cdn + "res/main.js?v=2").getData().readAllBytes());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, h.bg.getVisibility());
            // The row reaches 2 in the background, and the stored file then holds the same bytes
            // the stream gave.
            assertTrue(waitFor(() -> version("FileInfos", "filepath", "res/main.js") == 2));
            assertArrayEquals(served, Files.readAllBytes(new File(MyResourceHelper.getResAbsPathByResName("res/main.js")).toPath()));
            String saved = new File(MyResourceHelper.getResAbsPathByResName("res/main.js")).getCanonicalPath();
            // Each entry in /proc/self/fd links to a file this process holds open, so this check
            // needs a Linux host.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertNotEquals(saved, fd.getCanonicalPath()); // the stored file is closed
            }
        } finally {
            server.stop();
        }
    }
}
