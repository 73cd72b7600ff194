/*
 * Checks the listener proxies that pass callbacks to game code. Every proxy must deliver on the
 * main thread. The switch-account proxy must also filter failures by code, clear the stored user
 * and log every outcome. record() tags each call with @main or @other, so one list comparison
 * checks both order and thread. setUp resets singletons and gives ConfigManager the application
 * context before any proxy runs.
 */
package com.torsato.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.os.Looper;

import com.torsato.TestSupport;
import com.torsato.bean.UserInfo;
import com.torsato.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerProxiesTest {
    /**
     * Synchronized because record() can be reached from the caller thread as well as the main
     * thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ConfigManager.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private void record(String call) {
        calls.add(call + (Looper.getMainLooper().isCurrentThread() ? "@main" : "@other"));
    }

    @Test
    public void proxiesDeliverOnMainThread() throws Exception {
        // The common proxy is called from the test thread; the others are called from a new
        // thread, so their @main tags show the calls were moved to the main thread.
        new CommonListenerProxy(new ICommonListener() {
            @Override
            public void onSuccess(int data, String msg) {
                record("common:" + data + msg);
            }

            @Override
            public void onFailed(int errorCode, String error) {
                record("commonFailed:" + errorCode + error);
            }
        }).onFailed(3, "x");
        Thread caller = new Thread(() -> {
            new MainThreadIdentifyLoginListener((l, u, extra, status, msg) -> record("login:" + extra + status))
                    .onResult(null, null, "e", 1, "");
            new MainThreadIdentifyOnlineListener((status, msg) -> record("online:" + status + msg)).onResult(2, "m");
            new MainThreadIdentifyPayListener((p, o, r, result, status, msg) -> record("pay:" + result + status))
                    .onResult(null, null, null, "ok", 0, "");
            new ProtocolListenerProxy(() -> record("agree")).onAgree();
            new ResultListenerProxy(ret -> record("ret:" + ret)).onRet("oaid");
        });
        caller.start();
        caller.join();
        // The test waits for all six calls, and they must arrive in the order they were made.
        TestSupport.await(() -> calls.size() == 6);
        assertEquals(List.of("commonFailed:3x@main", "login:e1@main", "online:2m@main", "pay:ok0@main",
                "agree@main", "ret:oaid@main"), calls);
    }

    private ISwitchAccountListener recorder() {
        return new ISwitchAccountListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                record("success:" + userInfo.getUid());
            }

            @Override
            public void onFailed(String msg) {
                record("failed:" + msg);
            }

            @Override
            public void onCancel() {
                record("cancel");
            }
        };
    }

    @Test
    public void switchFailureCodes() throws Exception {
        ConfigManager.getInstance().setUserInfo(new UserInfo("u1", "nick", "tk"));
        SwitchAccountListenerProxy proxy = new SwitchAccountListenerProxy(recorder());
        // Code 1005 never reaches the listener, while code 7 and a message without a code pass
        // through unchanged, and cancel is still delivered.
        proxy.onFailed("code:1005,relogin");
        proxy.onFailed("code:7,busy");
        proxy.onFailed("no code here");
        proxy.onCancel();
        TestSupport.await(() -> calls.size() == 3);
        assertEquals(List.of("failed:code:7,busy@main", "failed:no code here@main", "cancel@main"), calls);
        // After these failures and the cancel, no user is stored.
        assertNull(ConfigManager.getInstance().getUserInfo());
        List<String> statuses = new ArrayList<>();
        // Reads the first file in the syshugame folder on external storage; each line is one JSON
        // entry, and only switchAccount entries are counted.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "syshugame").listFiles();
        for (String line : Files.readAllLines(logs[0].toPath())) {
            JSONObject entry = new JSONObject(line);
            if ("switchAccount".equals(entry.getString("action"))) {
                statuses.add(entry.getJSONObject("info").getString("status"));
            }
        }
        // All three outcomes are logged, including the 1005 failure that the listener never saw,
        // and the cancel is logged as cancel.
        assertEquals(List.of("fail", "fail", "cancel"), statuses);
    }
}
