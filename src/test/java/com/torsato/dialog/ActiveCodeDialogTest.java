/*
 * Drives the activation-code dialog under Robolectric against a local test server whose /activate
 * answer always refuses the code. The tests cover four cases: entry after a login, entry after an
 * account switch, closing with logout, and the window size. setUp must run in this order:
 * singletons and the bridge are reset before config loads, and the "activeUrl" setting and the
 * ConfigManager activity are set before any test opens a dialog. Each test types a code, clicks
 * confirm and waits on the Events recorder. tearDown closes the server after every test.
 */
package com.torsato.dialog;

import static com.torsato.TestSupport.await;
import static com.torsato.dialog.UserAgreementDialogTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixbevex.hero.R;
import com.torsato.TestSupport;
import com.torsato.TorsaTo;
import com.torsato.bean.UserInfo;
import com.torsato.config.AppInfo;
import com.torsato.config.ConfigLoader;
import com.torsato.config.ConfigManager;
import com.torsato.listener.ILoginListener;
import com.torsato.listener.ISwitchAccountListener;
import com.torsato.listener.SwitchAccountListenerProxy;
import com.veltevio.sdk.GPTestSupport;
import com.veltevio.sdk.access.GPApiFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActiveCodeDialogTest {

    /**
     * The user passed as the dialog's content by open(); the close test also stores it as the
     * logged-in user so that logout can be seen.
     */
    private final UserInfo user = new UserInfo("u1", "player", "t1");
    private Activity activity;
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        GPTestSupport.reset();
        ConfigLoader.loadConfig(RuntimeEnvironment.getApplication());
        ConfigManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Every /activate request gets HTTP 200 with a refusal body whose code is 1, so only the
        // failure path is reachable here and listener messages start with "code:1,".
        server = new TestSupport.Server().answer("/activate", 200,
                "{\"code\":1,\"msg\":\"激活码无效\"}".getBytes(StandardCharsets.UTF_8));
        AppInfo.getInstance().putString("activeUrl", server.url("/activate"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManager.getInstance().setActivity(activity);
        // The dialog keeps its size in static fields: start each test from the current screen.
        for (String name : new String[]{"cachedWidth", "cachedHeight"}) {
            Field field = ActiveCodeDialog.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the target is null; zeroing them before each test keeps a
            // size from one test's screen qualifiers from carrying into the next.
            field.setInt(null, 0);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The game's side of a login or a switch: records what it hears. */
    private static class Events extends CopyOnWriteArrayList<String>
            implements ILoginListener, ISwitchAccountListener {
            @Override
            public void onSuccess(UserInfo userInfo) {
                add("success");
            }

            @Override
            public void onFailed(String msg) {
                // Failures are stored as their message text, so a refusal shows up as the
                // "code:N,msg" string rather than a fixed tag.
                add(msg);
            }

            @Override
            public void onCancel() {
                add("cancel");
            }
    }

    /**
     * Shows one more dialog through DialogRouter with callback slot 0, the shared user, the close
     * button shown and the back button hidden. It relies on show() having opened the dialog by the
     * time it returns, since it takes the latest dialog from Robolectric.
     */
    private ActiveCodeDialog open() {
        DialogRouter.show(activity, ActiveCodeDialog.class, DialogRouter.newArgs()
                .put("key_callback", 0)
                .put("key_content", user)
                .put("key_show_close", true)
                .put("key_show_back", false));
        return (ActiveCodeDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginWithActivationTakesACodeAndARefusalFailsTheLogin() throws Exception {
        final Events events = new Events();
        // The bridged API is initialised before login so that loginAs finds a login dialog to fill
        // in; the init result is ignored.
        GPApiFactory.getGPApi().initSdk(activity, com.veltevio.sdk.config.Config.CP_APP_ID,
                com.veltevio.sdk.config.Config.CP_APP_KEY, result -> { });
        TorsaTo.getInstance().login(activity, events);
        // Completing the bridged login as hero01 is what opens the activation dialog, so hero01 is
        // the uid expected in the request body.
        GPTestSupport.loginAs("hero01");
        ActiveCodeDialog dialog = (ActiveCodeDialog) ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.hu_btn_confirm);

        // Confirming with an empty field only shows the prompt toast; the later server.take()
        // shows that no request went out for it.
        confirm.performClick();
        assertEquals("请输入激活码！", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.hu_edt_active)).setText("CODE7");
        confirm.performClick();
        // The request runs asynchronously, so the test polls until the refusal reaches the
        // listener.
        await(() -> !events.isEmpty());

        // One event only, the dialog still open and no stored user: a refused code never completes
        // the login and leaves room for another try.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("code:1,"));
        // The first request the server sees is the typed code: the empty one sent nothing.
        String sent = server.take().text();
        assertTrue(sent, sent.contains("code=CODE7") && sent.contains("uid=hero01"));
        assertTrue(dialog.isShowing());
        assertNull(ConfigManager.getInstance().getUserInfo());
    }

    @Test
    public void switchWithActivationOpensCodeDialogAndRefusalReachesSwitchListener() throws Exception {
        final Events events = new Events();
        TorsaTo.getInstance().setSwitchAccountListener(events);

        // Feeding a successful switch for u2 to a proxy stands in for a finished account switch;
        // idling the main looper runs the posted work that shows the activation dialog.
        new SwitchAccountListenerProxy(events).onSuccess(new UserInfo("u2", "second", "t2"));
        shadowOf(Looper.getMainLooper()).idle();
        ActiveCodeDialog dialog = (ActiveCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(ConfigManager.getInstance().getUserInfo());

        ((EditText) dialog.findViewById(R.id.hu_edt_active)).setText("CODE42");
        dialog.findViewById(R.id.hu_btn_confirm).performClick();
        await(() -> !events.isEmpty());

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("code:1,"));
        String sent = server.take().text();
        assertTrue(sent, sent.contains("code=CODE42") && sent.contains("uid=u2"));
        // The refusal went to the switch listener, and the dialog stays for another code.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closeAsksThenDismissesAllAndLogsOut() {
        // Storing a user first lets the final assertNull show that confirming the close logs out.
        ConfigManager.getInstance().setUserInfo(user);
        ActiveCodeDialog below = open();
        // Two dialogs are stacked so the test can check that the lower one goes too.
        ActiveCodeDialog dialog = open();
        // Back is ignored; only the close button, after its question, leaves the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        withText(dialog, "关闭").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出该账号的激活码吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // showPrevious would bring back the lower dialog if the router still held it, so it
        // staying hidden shows that the close cleared the whole stack.
        DialogRouter.showPrevious(activity);
        assertFalse(below.isShowing());
        assertNull(ConfigManager.getInstance().getUserInfo());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void sizeIsCappedAndTakenFromTheShortSide() {
        // With mdpi, 1 dp equals 1 px, so the 1200x800 dp screen gives an 800 px short side and
        // caps of 400 and 650 px.
        ActiveCodeDialog dialog = open();
        // Width: 90% of the 800 px short side is 720, over the 400 dp cap.
        assertEquals(400, dialog.getWindow().getAttributes().width);
        // Height: 65% of the short side, 520, under the 650 dp cap that the long side would reach.
        assertEquals(520, dialog.getWindow().getAttributes().height);
    }
}
