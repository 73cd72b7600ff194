/*
 * Checks the reporting side of the config package: the encrypted data report, the two log files
 * and their cleanup, the event lines, and the online tracker's timing around going to background.
 * setUp resets the singletons and seeds appId 7, logPrefix t, channel 1001, user u1 and role r1,
 * and the tests expect these values in every report. Network reports go to a TestSupport.Server on
 * a local port and are read back with take.
 */
package com.torsato.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.torsato.TestSupport;
import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private Application app;
    private final File storage = Environment.getExternalStorageDirectory();
    private final File sysDir = new File(storage, "syshugame");

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance().setContext(app);
        AppInfo.getInstance().putString("appId", "7");
        AppInfo.getInstance().putString("logPrefix", "t");
        AppInfo.getInstance().putString("channelId", "1001");
        ConfigManager.getInstance().setUserInfo(new UserInfo("u1", "nick", "tk"));
        ConfigManager.getInstance().setRoleInfo(new RoleInfo("r1", "hero", "3", "s1", "S1"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dataReportIsGzippedAesJson() throws Exception {
        // dataUrl is static and shared, so it is saved here and restored in finally for later
        // tests.
        String url = DataReporter.dataUrl;
        try (TestSupport.Server server = new TestSupport.Server().answer("/data", 200, new byte[0])) {
            DataReporter.dataUrl = server.url("/data");
            DataReporter.report(app, new JSONObject().put("action", "open"));
            TestSupport.Request request = server.take();
            assertEquals("gzip", request.headers.getFirst("Content-Encoding"));
            // The body is unwrapped in reverse of how it was built: gunzip gives Base64 text,
            // decoding gives AES/ECB/PKCS5 ciphertext, and decrypting with DataReporter.aesKey
            // gives the JSON.
            byte[] sealed = new GZIPInputStream(new ByteArrayInputStream(request.body)).readAllBytes();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DataReporter.aesKey.getBytes(), "AES"));
            JSONObject json = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8));
            assertEquals("open", json.getString("action"));
            // Besides the given action, the report carries the time plus user, role, server,
            // channel and device fields from the seeded singletons.
            assertTrue(json.getLong("time") > 0);
            assertEquals("u1", json.getString("userId"));
            assertEquals("nick", json.getString("loginName"));
            assertEquals("r1", json.getString("roleId"));
            assertEquals("s1", json.getString("serverId"));
            assertEquals("1001", json.getString("channelId"));
            assertEquals(Build.MODEL, json.getString("deviceName"));
            assertFalse(json.getString("usdkDeviceId").isEmpty());
        } finally {
            DataReporter.dataUrl = url;
        }
    }

    @Test
    public void logFilesWriteAndClean() throws Exception {
        // Secondary lines go to syshugame/<prefix>.hugame.<appId> and primary lines to
        // <prefix><appId> in the storage root, here t.hugame.7 and t7; each write appends one
        // line.
        LogFileManager logs = LogFileManager.getInstance(null);
        logs.writeLogSecondary("first"); // on fresh storage: makes the folder and writes
        logs.writeLogSecondary("second");
        logs.writeLogPrimary("p1");
        logs.writeLogPrimary("p2");
        assertEquals("first\nsecond\n", read(new File(sysDir, "t.hugame.7")));
        final File primary = new File(storage, "t7");
        assertEquals("p1\np2\n", read(primary));
        logs.cleanLogs();
        // The primary file may be removed only after cleanLogs returns, so its absence is awaited.
        TestSupport.await(() -> !primary.exists());
    }

    @Test
    public void eventLinesCarryStatusAndUid() throws Exception {
        // The folder is made here, and each report then appends one JSON line in call order, with
        // its status and the seeded uid under info.
        sysDir.mkdir();
        SdkEventReporter.reportLogin("success");
        SdkEventReporter.reportPay("cancel");
        SdkEventReporter.reportLogout("success");
        SdkEventReporter.reportExit("success");
        String[] lines = read(new File(sysDir, "t.hugame.7")).split("\n");
        String[][] expected = {{"login", "success"}, {"pay", "cancel"}, {"logout", "success"}, {"exit", "success"}};
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < lines.length; i++) {
            JSONObject line = new JSONObject(lines[i]);
            assertEquals(expected[i][0], line.getString("action"));
            assertEquals(expected[i][1], line.getJSONObject("info").getString("status"));
            assertEquals("u1", line.getJSONObject("info").getString("uid"));
        }
    }

    /**
     * True when the frameLib.rous tag has an entry whose message equals msg exactly.
     */
    private static boolean logged(String msg) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("frameLib.rous");
        return items.stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void onlineReportStartsAtOnceAndStopsOnlyAfterBackground() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server().answer("/online", 200, "{}".getBytes())) {
            AppInfo.getInstance().putString("onlineUrl", server.url("/online"));
            OnlineStatusTracker tracker = OnlineStatusTracker.getInstance();
            tracker.registerLifecycle(app);
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            tracker.startReporting(controller.get(), ConfigManager.getInstance().getRoleInfo());

            // The first report goes out as soon as reporting starts, and its body holds key=value
            // pairs for uid, roleId and serverId.
            String body = server.take().text();
            assertTrue(body, body.contains("uid=u1") && body.contains("roleId=r1") && body.contains("serverId=s1"));

            controller.pause();
            // The background check fires BACKGROUND_CHECK_DELAY_MS after pause: 100 ms short of it
            // nothing is logged, and the last 100 ms brings stmt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnlineStatusTracker.BACKGROUND_CHECK_DELAY_MS - 100));
            assertFalse(logged("stmt"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(logged("stmt"));
            // Coming back to the foreground logs smt.
            controller.resume();
            assertTrue(logged("smt"));
            tracker.stopReporting();
        }
    }
}
