/*
 * Exercises TorsaTo's login, logout and switch-account paths, with GPTestSupport playing the
 * channel's login result. Listener calls are recorded as strings in events, and the event log file
 * is read back to check what was logged. Each test starts from reset singletons, a loaded config
 * whose appId and logPrefix are overridden, and a channel API initialised on a fresh activity.
 */
package com.torsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;
import com.torsato.config.AppInfo;
import com.torsato.config.ConfigLoader;
import com.torsato.config.ConfigManager;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.dialog.ActiveCodeDialog;
import com.torsato.dialog.DialogRouter;
import com.torsato.listener.ILoginListener;
import com.torsato.listener.ISwitchAccountListener;
import com.veltevio.sdk.GPTestSupport;
import com.veltevio.sdk.access.GPApiFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TorsaToTest {
    /**
     * Login outcomes in call order, e.g. success:<uid>, failed or cancel.
     */
    private final List<String> events = new ArrayList<>();
    private final ILoginListener listener = new ILoginListener() {
        @Override
        public void onSuccess(UserInfo userInfo) {
            events.add("success:" + userInfo.getUid());
        }

        @Override
        public void onFailed(String msg) {
            events.add("failed");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    };
    /**
     * The log path is syshugame/<logPrefix>.hugame.<appId>, here t and 7 as put in setUp.
     */
    private final File log = new File(Environment.getExternalStorageDirectory(), "syshugame/t.hugame.7");
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        GPTestSupport.reset();
        // Config is loaded first so the appId and logPrefix put after it win.
        ConfigLoader.loadConfig(RuntimeEnvironment.getApplication());
        AppInfo.getInstance().putString("appId", "7");
        AppInfo.getInstance().putString("logPrefix", "t");
        // Only the folder is made; the log file is left absent so a test can tell whether anything
        // was logged.
        log.getParentFile().mkdir();
        GPApiFactory.getGPApi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The init result is ignored; the logins below go through this initialised API.
        GPApiFactory.getGPApi().initSdk(activity, "1", "k", result -> { });
    }

    /**
     * The newest event is the last line; the file must exist, or readAllBytes throws.
     */
    private JSONObject lastLogLine() throws Exception {
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
        return new JSONObject(lines[lines.length - 1]);
    }

    @Test
    public void loginMeetsTheActivationGateThenLogoutClears() throws Exception {
        TorsaTo.getInstance().login(activity, listener);
        // The channel login as hero02 meets the activation gate: the code dialog shows and nothing
        // else happens yet.
        GPTestSupport.loginAs("hero02");

        assertTrue(ShadowDialog.getLatestDialog() instanceof ActiveCodeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(events.isEmpty());
        assertNull(ConfigManager.getInstance().getUserInfo());
        assertFalse(log.exists()); // no login event while the gate holds
        // Closed so the dialog is not left over the logout that follows.
        DialogRouter.dismissAll(activity);

        // Reporting is running when logout is called, and the test then looks for srt under the
        // frameLib.rous tag.
        OnlineStatusTracker.getInstance().startReporting(activity, new RoleInfo("r1", "hero", "3", "s1", "S1"));
        TorsaTo.getInstance().logout(activity);
        assertNull(TorsaTo.getInstance().getUserInfo());
        assertFalse(GPApiFactory.getGPApi().isLogin());
        assertTrue(ShadowLog.getLogsForTag("frameLib.rous").stream().anyMatch(item -> item.msg.equals("srt")));
        assertEquals("logout", lastLogLine().getString("action"));
    }

    @Test
    public void channelLoginFailureReachesListener() throws Exception {
        TorsaTo.getInstance().login(activity, listener);
        // An empty name makes the channel login fail: the listener gets only failed, and the log
        // line records fail.
        GPTestSupport.loginAs("");
        assertEquals(List.of("failed"), events);
        assertNull(ConfigManager.getInstance().getUserInfo());
        assertEquals("fail", lastLogLine().getJSONObject("info").getString("status"));
    }

    @Test
    public void switchAccountPastTheGateStoresTheUserBeforeTheGameHears() throws Exception {
        // A role is set first so the test can see that switching clears it.
        ConfigManager.getInstance().setRoleInfo(new RoleInfo("r1", "hero", "3", "s1", "S1"));
        TorsaTo.getInstance().setSwitchAccountListener(new ISwitchAccountListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                events.add("switched:" + TorsaTo.getInstance().getUserInfo().getUid()
                        + " role:" + ConfigManager.getInstance().getRoleInfo());
            }

            @Override
            public void onFailed(String msg) {
            }

            @Override
            public void onCancel() {
            }
        });
        // The listener handed back by TorsaTo is called, not the one set. By the time the game's
        // listener runs, the new user is stored and the role is null, and a login line has been
        // logged.
        TorsaTo.getInstance().getSwitchAccountListener().onSuccess(new UserInfo("u2", "second", "t2"));
        assertEquals(List.of("switched:u2 role:null"), events);
        assertEquals("login", lastLogLine().getString("action"));
        OnlineStatusTracker.getInstance().stopReporting();
    }
}
