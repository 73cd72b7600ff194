/*
 * Tests WdjGPApi, which hands login and pay calls on to the IGPApi from GPApiFactory. It covers a
 * login held until init, the retry dialog after a failed init, the price conversion and the pay
 * results. setUp resets the bridge singletons and calls GPApiFactory.getGPApi() before
 * WdjGPApi.getInstance(). The pay tests swap the private mGPApi field for a
 * java.lang.reflect.Proxy that records or fakes calls. They also register a mission on
 * ProxyActivity to capture the result Intent sent to the paying activity.
 */
package com.veltevio.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.milu.sdk.milusdk.Manager.MaiySDKManager;
import com.veltevio.sdk.GPTestSupport;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.view.CommonDrawable;
import com.veltevio.sdk.view.ProxyActivity;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResultImp;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjLoginListener;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjPayListener;
import com.wandoujia.mariosdk.plugin.share.GPSDKWdjPayment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WdjGPApiTest {
    private Application app;
    private Activity activity;
    private WdjGPApi wdj;

    @Before
    public void setUp() {
        GPTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        GPApiFactory.getGPApi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wdj = WdjGPApi.getInstance();
    }

    /**
     * Init results are broadcast; this keeps those with action GP_SDK_INIT_ACTION out of
     * everything the application has sent.
     */
    private List<Intent> initBroadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("GP_SDK_INIT_ACTION".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void loginBeforeInitIsReplayedAfterInitAndOnlyASuccessIsReported() {
        List<String> logins = new ArrayList<>();
        GPSDKWdjLoginListener listener = new GPSDKWdjLoginListener((type, player) ->
                logins.add(type + " " + player.getId() + " " + player.getToken()));
        wdj.login(activity, listener);
        // A login before init shows no dialog; it is held and shown once init completes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        wdj.initSdk(activity, "id", "key", null);
        // A successful init carries result 0; -1 is only the fallback when the extra is missing.
        assertEquals(0, initBroadcasts().get(0).getIntExtra("GP_SDK_INIT_RESULT", -1));
        // A blank name is answered without a success, so login is started again and completed as
        // hero01.
        GPTestSupport.loginAs("  ");
        wdj.login(activity, listener);
        GPTestSupport.loginAs("hero01");

        IGPApi milu = GPApiFactory.getGPApi();
        // Exactly one entry: the blank attempt added nothing, and the token handed on is the
        // IGPApi's login token.
        assertEquals(List.of(LoginFinishType.LOGIN + " hero01 " + milu.getLoginToken()), logins);
        assertNotNull(milu.getLoginToken());
    }

    @Test
    public void failedInitShowsRetryDialogWhoseRetryInitsAgain() throws Exception {
        GPSDKInitResult failed = new GPSDKInitResult();
        // A non-zero mInitErrCode marks the init as failed; calling the private observer directly
        // skips a real init, and no init broadcast follows.
        failed.mInitErrCode = 1;
        ((IGPSDKInitObsv) GPTestSupport.get(wdj, "mInitObsv")).onInitFinish(failed);
        assertTrue(initBroadcasts().isEmpty());

        assertSame(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Finds the panel by its CommonDrawable background and draws it onto a 200x100 bitmap so
        // the drawable's draw code runs.
        View panel = GPTestSupport.find(root, v -> v.getBackground() instanceof CommonDrawable);
        panel.getBackground().setBounds(0, 0, 200, 100);
        panel.getBackground().draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        GPTestSupport.find(root, v -> v instanceof Button && "重试".contentEquals(((Button) v).getText()))
                .performClick();
        // Retry runs init again, which sends exactly one init broadcast.
        assertEquals(1, initBroadcasts().size());
    }

    @Test
    public void buyPaysInYuanAndAnswersListenerAndPayingActivity() throws Exception {
        wdj.initSdk(activity, "id", "key", null);
        List<GPSDKGamePayment> sent = new ArrayList<>();
        IGPApi milu = GPApiFactory.getGPApi();
        Field gpApi = WdjGPApi.class.getDeclaredField("mGPApi");
        gpApi.setAccessible(true);
        // The proxy records each buy argument and forwards every call to the real API, so the
        // results stay real.
        gpApi.set(wdj, Proxy.newProxyInstance(IGPApi.class.getClassLoader(), new Class<?>[]{IGPApi.class},
                (p, m, args) -> {
                    if (m.getName().equals("buy")) {
                        sent.add((GPSDKGamePayment) args[0]);
                    }
                    return m.invoke(milu, args);
                }));

        List<Intent> results = new ArrayList<>();
        // The mission's result handler checks request code 111 and result code 222 and keeps each
        // result Intent.
        ProxyActivity.startActivityForMission(app, a -> { }, (req, res, data) -> {
            assertEquals(111, req);
            assertEquals(222, res);
            results.add(data);
        }, false);
        GPSDKWdjPayment payment = new GPSDKWdjPayment();
        payment.mWdjActivity = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        payment.mWdjProductDesc = "60元宝";
        payment.mWdjOutTradeNo = "T100";
        payment.mWdjMoneyInFen = 1999;
        List<PayResultImp> paid = new ArrayList<>();
        List<PayResultImp> failed = new ArrayList<>();
        GPSDKWdjPayListener listener = new GPSDKWdjPayListener(new OnPayFinishedListener() {
            @Override
            public void onPaySuccess(PayResultImp result) {
                paid.add(result);
            }

            @Override
            public void onPayFail(PayResultImp result) {
                failed.add(result);
            }
        });

        wdj.buy(payment, listener);
        // 1999 fen becomes a price of 19.99 (1999 / 100) with a count of 1.
        assertEquals(19.99f, sent.get(0).mItemPrice, 0.0001f);
        assertEquals(1, sent.get(0).mItemCount);
        assertEquals("T100", sent.get(0).mItemId); // no wdjsdk.inf
        // Unpaid at first, so the listener's fail callback and the paying activity both see FAIL.
        assertEquals("FAIL", failed.get(0).mStatus);
        assertEquals("FAIL", results.get(0).getStringExtra("status"));

        // setPaidForTest makes the second buy succeed: the data echoes the money in fen and the
        // trade number, and the activity's Intent carries SUCCESS and the wdj_paysdk_flag extra.
        MaiySDKManager.getInstance(app).setPaidForTest(true);
        wdj.buy(payment, listener);
        JSONObject data = new JSONObject(paid.get(0).mData);
        assertEquals(1999, data.getLong("money"));
        assertEquals("T100", data.getString("out_trade_no"));
        assertEquals("SUCCESS", paid.get(0).mStatus);
        assertEquals("SUCCESS", results.get(1).getStringExtra("status"));
        assertEquals("wandoujia_paysdk", results.get(1).getStringExtra("wdj_paysdk_flag"));
    }

    @Test
    public void resultCodeSevenReachesThePayingActivity() throws Exception {
        GPPayResult seven = new GPPayResult();
        seven.mErrCode = 7;
        GPTestSupport.set(WdjGPApi.class.getName(), "mKunlunActivity", null);
        Field gpApi = WdjGPApi.class.getDeclaredField("mGPApi");
        gpApi.setAccessible(true);
        // The fake API passes mErrCode 7 straight to the pay observer, which is buy's second
        // argument, without any real payment.
        gpApi.set(wdj, Proxy.newProxyInstance(IGPApi.class.getClassLoader(), new Class<?>[]{IGPApi.class},
                (p, m, args) -> {
                    ((IGPPayObsv) args[1]).onPayFinish(seven);
                    return null;
                }));
        List<Intent> results = new ArrayList<>();
        ProxyActivity.startActivityForMission(app, a -> { }, (req, res, data) -> results.add(data), false);
        GPSDKWdjPayment payment = new GPSDKWdjPayment();
        payment.mWdjActivity = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        // The listener wraps null, so only the result that reaches the activity is checked: code 7
        // arrives there as SUCCESS even with mKunlunActivity cleared.
        wdj.buy(payment, new GPSDKWdjPayListener(null));
        assertEquals("SUCCESS", results.get(0).getStringExtra("status"));
    }
}
