package com.torsato.listener;

import static com.torsato.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.ixbevex.hero.R;
import com.torsato.TestSupport;
import com.torsato.TorsaTo;
import com.torsato.bean.UserInfo;
import com.torsato.config.AppInfo;
import com.torsato.config.ConfigLoader;
import com.torsato.config.ConfigManager;
import com.torsato.dialog.ActiveCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SwitchAccountActivationTest {

    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ConfigLoader.loadConfig(RuntimeEnvironment.getApplication());
        ConfigManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        server = new TestSupport.Server().answer("/activate", 200,
                "{\"code\":1,\"msg\":\"激活码无效\"}".getBytes(StandardCharsets.UTF_8));
        AppInfo.getInstance().putString("activeUrl", server.url("/activate"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void switchWithActivationOpensCodeDialogAndRefusalReachesSwitchListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManager.getInstance().setActivity(activity);
        final List<String> events = new CopyOnWriteArrayList<>();
        ISwitchAccountListener game = new ISwitchAccountListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                events.add("success");
            }

            @Override
            public void onFailed(String msg) {
                events.add(msg);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
        TorsaTo.getInstance().setSwitchAccountListener(game);

        new SwitchAccountListenerProxy(game).onSuccess(new UserInfo("u2", "second", "t2"));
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
        assertTrue(dialog.isShowing());
    }
}
