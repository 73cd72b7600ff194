/*
 * End-to-end Robolectric tests of the app's start. setUp clears the shell and channel state,
 * reruns the application's onCreate, mounts storage, grants permissions and starts a StubServer.
 * Each test then builds MainActivity and drives the agreement dialog, the channel login, the
 * activation gate and the page's JavaScript interface. The tests check dialogs, toasts, RecordSDK
 * records, files and the requests the server got. tearDown waits for background traffic to settle
 * before it stops the server and resets the shell, since later tests share the process.
 */
package com.ixbevex.hero;

import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldenor.dhlibrary.dh.CrashDialogTest;
import com.raldenor.dhlibrary.dh.ShellHarness;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.torsato.TestSupport;
import com.torsato.TorsaTo;
import com.torsato.config.ConfigManager;
import com.torsato.config.IdStatusRequester;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.config.PreferenceStore;
import com.torsato.dialog.ActiveCodeDialog;
import com.torsato.dialog.UserAgreementDialog;
import com.veltevio.sdk.GPTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/** The app as it starts: SampleApplication, then MainActivity, against the stub server of config.ini. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Statics and singletons left by earlier tests are cleared first, so the onCreate call
        // below builds everything anew.
        ShellHarness.resetShell();
        TestSupport.resetSingletons();
        GPTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already created the application; calling onCreate again reruns its
        // start-up on the cleared singletons.
        app.onCreate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Each test gets its own server; received() searches its request list and tearDown stops
        // it.
        server = new StubServer(StubServer.DEFAULT_PORT).start();
    }

    /**
     * setup() runs create, start, resume and visible, so the start-up flow begins here and any
     * agreement dialog is already shown on return.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A start after the agreement of the config's version was accepted: straight on to the flow. */
    private void startAgreed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The save may complete later, so the preference is polled before the activity reads it;
        // otherwise the agreement dialog would appear.
        IdStatusRequester.saveAgreedVersion(app, "1");
        assertTrue(waitFor(() -> "1".equals(PreferenceStore.getPreference(app, "agreedVersion", ""))));
        start();
        // Checks only that the newest dialog is not the agreement; it may be no dialog at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof UserAgreementDialog);
    }

    /**
     * Scans every RecordSDK message and keeps the last one with this event_id, so later events of
     * other ids do not hide it. Returns null when none matches; a message that is not JSON or has
     * no event_id makes the scan throw.
     */
    private static JSONObject lastRecord(String eventId) throws Exception {
        JSONObject last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecordSDK")) {
            JSONObject record = new JSONObject(item.msg);
            last = eventId.equals(record.getString("event_id")) ? record : last;
        }
        return last;
    }

    @After
    public void tearDown() throws Exception {
        // The flow goes on past a test's last step (CDN, downloads) on background threads: once the
        // shell is reset, one that reaches it would make a new shell off the main thread and crash.
        for (int seen = -1, round = 0; seen != server.getReceived().size() && round < 20; round++) {
            seen = server.getReceived().size();
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        // The step post queue must be empty before the server goes away.
        ShellHarness.drainSteps();
        server.stop();
        // Stops the online reports a login starts, so none keeps posting after this test.
        OnlineStatusTracker.getInstance().stopReporting();
        ShellHarness.resetShell(); // the crash handler keeps the shell: later tests get one without this activity
    }

    /**
     * Prefix match on the path, so "/step" also matches any longer path that begins with it.
     */
    private boolean received(String path) {
        return server.getReceived().stream().anyMatch(r -> r.path.startsWith(path));
    }

    /**
     * Gives the newest AlertDialog only while it is showing with the channel login title, else
     * null; tests poll it to know the login dialog is up.
     */
    private static AlertDialog miluLogin() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && "米鹿账号登录".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    private Button loginButton() {
        return activity.findViewById(R.id.main_login);
    }

    @Test
    public void firstStartAsksForTheAgreementThenRunsTheFlowUpToTheChannelLogin() throws Exception {
        start();
        // The agreement is already showing when setup() returns, and the open-game event has been
        // recorded by then.
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof UserAgreementDialog && agreement.isShowing());
        assertNotNull(lastRecord(HeroHelper.ID_OPEN_GAME));
        // Finds, by a predicate over the dialog's view tree, the TextView labelled with the agree
        // text and clicks it.
        GPTestSupport.find(agreement.getWindow().getDecorView(), v -> v instanceof TextView
                && "同意".contentEquals(((TextView) v).getText())).performClick();
        assertFalse(agreement.isShowing());
        // After agreeing, the login button shows and the flow goes on by itself to the channel
        // login dialog, with version "1" stored as agreed.
        assertEquals(View.VISIBLE, loginButton().getVisibility());
        assertTrue(waitFor(() -> miluLogin() != null));
        assertEquals("1", PreferenceStore.getPreference(activity, "agreedVersion", ""));

        assertNotNull(RaldeNorSDK.getInstance().getWebView());
        // The flow fetched the version file and posted a step to the stub server.
        assertTrue(received("/apk/version_1001.xml"));
        assertTrue(received("/step"));
        // The local resource database must list res/main.js once and hold exactly one version row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("tx.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor files = db.rawQuery("SELECT filepath FROM FileInfos WHERE filepath = ?", new String[]{"res/main.js"});
             Cursor version = db.rawQuery("SELECT curversion FROM VersionInfo", null)) {
            assertEquals(1, files.getCount());
            assertEquals(1, version.getCount());
        }
    }

    @Test
    public void loginWaitsForTheFlowThenMeetsTheActivationGate() throws Exception {
        // With READ_PHONE_STATE denied the flow waits, so a login click before initialisation only
        // gives the wait toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        startAgreed();
        loginButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请等待初始化完成后，再进行登陆", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Replays the permission result for request code 1 with 0 (PERMISSION_GRANTED) after
        // granting it, which lets the flow go on to the channel login.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertTrue(waitFor(() -> miluLogin() != null));
        // Two clicks in a row: the second falls within the cooldown and gives the cooldown toast.
        loginButton().performClick();
        loginButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登陆操作未冷却，请稍后再重新点击登陆", ShadowToast.getTextOfLatestToast());

        // Signing in as hero01 brings up the activation gate. A code the server rejects leaves the
        // gate showing, with no user info and no page URL.
        GPTestSupport.loginAs("hero01");
        ActiveCodeDialog gate = (ActiveCodeDialog) ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.hu_edt_active)).setText("CODE-1");
        gate.findViewById(R.id.hu_btn_confirm).performClick();
        assertTrue(waitFor(() -> received("/activate") && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("激活码无效")));
        assertTrue(gate.isShowing());
        assertNull(ConfigManager.getInstance().getUserInfo());
        assertNull(RaldeNorSDK.webViewUrl);

        // Clearing the shadow's dialogs makes miluLogin wait for a newly shown login dialog
        // instead of finding the old one.
        ShadowAlertDialog.reset();
        loginButton().performClick();
        assertTrue(waitFor(() -> miluLogin() != null));
        // An empty account name makes the channel login fail, and the next click brings the login
        // dialog straight back.
        GPTestSupport.loginAs("");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        loginButton().performClick();
        assertNotNull(miluLogin());
    }

    @Test
    public void loginBehindTheGateThenPageCallsReachTheChannelAndTheReports() throws Exception {
        startAgreed();
        assertTrue(waitFor(() -> miluLogin() != null));
        GPTestSupport.loginAs("hero01");
        // Behind the gate: what ActiveCodeDialog does once the server accepts a code.
        ActiveCodeDialog gate = (ActiveCodeDialog) ShadowDialog.getLatestDialog();
        // Follows the gate's order: clear the in-progress flag, pass the login content the gate
        // holds under key_content to the success callback, then close the gate.
        ConfigManager.getInstance().setLoginInProgress(false);
        TorsaTo.getInstance().getLoginListener().onSuccess(gate.getParam("key_content", null));
        gate.closeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The page URL now carries uid and a token, and an SDK-login record with state "1" names
        // the user.
        assertTrue(RaldeNorSDK.webViewUrl, RaldeNorSDK.webViewUrl.contains("?uid=hero01&token="));
        assertEquals("hero01", lastRecord(HeroHelper.ID_SDK_LOGIN).getString("user_id"));
        assertEquals("1", lastRecord(HeroHelper.ID_SDK_LOGIN).getString("login_state"));

        // TxJSInterface's constructor is not public, so reflection builds the object the page
        // calls into, and each page method is invoked by name.
        Constructor<?> c = Class.forName("com.raldenor.dhlibrary.dh.sdk.TxJSInterface").getDeclaredConstructor();
        c.setAccessible(true);
        Object page = c.newInstance();
        String role = "{\"roleId\":\"r9\",\"roleName\":\"hero\",\"roleLevel\":\"12\",\"serverId\":\"s1\",\"serverName\":\"S1\"}";

        // A pay request from the page ends here in the failure toast with code 1000, and the
        // attempt is still written to the log under syshugame.
        page.getClass().getMethod("askPay", String.class).invoke(page,
                "{\"itemId\":\"gem60\",\"itemName\":\"60 gems\",\"itemPrice\":6,\"serialNumber\":\"o1\"}");
        assertEquals("支付失败(1000)", ShadowToast.getTextOfLatestToast());
        // Reads only the first file listed, so the test expects the directory to hold a single
        // log.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "syshugame").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("\"pay\""));

        // Entering a server sets the role in ConfigManager and passes the level to the channel's
        // manager, read here by reflection. It also records a role-login event and starts online
        // reports that carry uid and roleId.
        page.getClass().getMethod("roleEnterServer", String.class).invoke(page, role);
        assertEquals("r9", ConfigManager.getInstance().getRoleInfo().getRoleId());
        Object milu = GPTestSupport.get(GPTestSupport.get(com.veltevio.sdk.access.GPApiFactory.getGPApi(),
                "miluSDKManager"), "mRoleLevel");
        assertEquals("12", milu);
        assertEquals("s1", lastRecord(HeroHelper.ID_ROLE_LOGIN).getString("server_id"));
        assertEquals("r9", lastRecord(HeroHelper.ID_ROLE_LOGIN).getString("role_id"));
        assertTrue(waitFor(() -> server.getReceived().stream().anyMatch(r -> r.path.equals("/online")
                && r.body.contains("uid=hero01&roleId=r9"))));
        // A role that does not parse leaves the current one, at the SDK and at the channel.
        page.getClass().getMethod("roleLevelUp", String.class).invoke(page, "{roleId");
        assertEquals("r9", ConfigManager.getInstance().getRoleInfo().getRoleId());
        assertEquals("12", GPTestSupport.get(GPTestSupport.get(com.veltevio.sdk.access.GPApiFactory.getGPApi(),
                "miluSDKManager"), "mRoleLevel"));
        // A second role entering a server restarts the online reports for it.
        page.getClass().getMethod("roleEnterServer", String.class).invoke(page, role.replace("r9", "r888"));
        assertTrue(waitFor(() -> server.getReceived().stream().anyMatch(r -> r.path.equals("/online")
                && r.body.contains("uid=hero01&roleId=r888"))));

        // Action 2 with the data "GIFT" is expected to end in a post to /data.
        page.getClass().getMethod("txDoSomethingWithArgs", int.class, String.class).invoke(page, 2, "GIFT");
        assertTrue(waitFor(() -> received("/data")));

        // Logging out from the page shows the login button again and clears the user info.
        page.getClass().getMethod("loginout").invoke(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loginButton().getVisibility());
        assertNull(ConfigManager.getInstance().getUserInfo());
    }

    @Test
    public void backAsksThenWritesTheExitAndEndsTheProcess() throws Throwable {
        startAgreed();
        // Back shows the exit question; its positive button must end the process with status 0.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出游戏吗？", shadowOf(ask).getMessage().toString());
        // Idling inside the trap lets an exit posted to the looper happen before assertExits
        // checks; a block that returns without exiting fails the test.
        CrashDialogTest.ExitTrap.assertExits(0, () -> {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The activity is finishing before the exit, and the exit action with status success has
        // been written to the syshugame log.
        assertTrue(activity.isFinishing());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "syshugame").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("{\"action\":\"exit\",\"info\":{\"status\":\"success\""));
    }
}
