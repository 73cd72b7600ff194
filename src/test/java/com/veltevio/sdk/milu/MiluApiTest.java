package com.veltevio.sdk.milu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.milu.sdk.milusdk.Manager.MaiySDKManager;
import com.veltevio.sdk.GPTestSupport;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPUserObsv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiluApiTest {
    private final List<Integer> results = new ArrayList<>();
    /**
     * Login observer shared by login and reLogin; it records only the error code, which is 0 for a
     * successful login in these assertions.
     */
    private final IGPUserObsv obsv = r -> results.add(r.mErrCode);
    private MiluApi api;
    private Activity activity;

    @Before
    public void setUp() {
        GPTestSupport.reset();
        // The cast fails with ClassCastException unless the factory yields a MiluApi.
        api = (MiluApi) GPApiFactory.getGPApi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void callsBeforeInitDoNothing() {
        api.login(activity, obsv);
        api.reLogin(activity, obsv);
        api.buy(new GPSDKGamePayment(), r -> results.add(r.mErrCode));
        api.logout();
        // Before initialisation no login dialog may have been opened and neither observer called.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(results.isEmpty());
        assertFalse(api.hasInit());
    }

    @Test
    public void loginReLoginAndLogout() throws Exception {
        // The init observer adds the first 0 to results, ahead of any login answer.
        api.initSdk(activity, "1", "k", r -> results.add(r.mInitErrCode));
        assertEquals(1001, (int) GPTestSupport.get(api, "gp_pid"));

        api.login(activity, obsv);
        GPTestSupport.loginAs("  ");
        api.login(activity, obsv);
        GPTestSupport.loginAs("hero01");
        // Traced: 0 from init, 1 from the blank name, 0 from hero01.
        assertEquals(List.of(0, 1, 0), results);
        assertTrue(api.isLogin());
        assertEquals("hero01", api.getLoginUin());
        assertEquals("hero01", api.getAccountName());
        assertEquals(32, api.getLoginToken().length());

        Object dialog = ShadowAlertDialog.getLatestAlertDialog();
        String token = api.getLoginToken();
        api.reLogin(activity, obsv);
        // While logged in, reLogin opens no new dialog and answers 0 at once, keeping the same uin
        // and token.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(0, 1, 0, 0), results);
        assertEquals("hero01", api.getLoginUin());
        assertEquals(token, api.getLoginToken());

        api.logout();
        assertFalse(api.isLogin());
        assertNull(api.getLoginUin());
        // After logout the same call opens a fresh dialog, so what reLogin does depends on the
        // login state.
        api.reLogin(activity, obsv);
        assertTrue(dialog != ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playerInfoReachesTheSdkAndCertCallsAnswerTheDefault() throws Exception {
        api.initSdk(activity, "1", "k", null);
        GPSDKPlayerInfo info = new GPSDKPlayerInfo();
        info.mPlayerId = "r1";
        info.mServerName = "s1";
        List<Integer> answers = new ArrayList<>();
        api.uploadPlayerInfo(info, answers::add);
        MaiySDKManager sdk = MaiySDKManager.getInstance(activity);
        // GPTestSupport.get reads private fields of the manager singleton, which shows that
        // uploadPlayerInfo forwarded the role id and server name.
        assertEquals("r1", GPTestSupport.get(sdk, "mRoleId"));
        assertEquals("s1", GPTestSupport.get(sdk, "mServerName"));

        api.queryCertInfo(answers::add);
        api.openCertWindow(answers::add);
        // Traced: the upload and both cert calls each answer 0.
        assertEquals(List.of(0, 0, 0), answers);
    }
}
