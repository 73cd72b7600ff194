/*
 * Hosts the H5 shell and connects it to the channel API and the SDK layer. onCreate binds the
 * shell to this activity's views and starts the channel API. It then shows the user agreement
 * dialog, or skips it when the stored agreed version matches the config's version, before the
 * first permission request. After that, the shell's calls into the RaldeNorInterface methods below
 * become channel login, payment and role reports. playerInfo parses the role data once and stores
 * it as the current role in ConfigManager. Every lifecycle callback goes to both the shell and the
 * channel API, so neither misses an event.
 */
package com.ixbevex.hero;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorCallBackListener;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorInterface;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDKHandler;
import com.raldenor.dhlibrary.dh.utils.MyLogger;
import com.torsato.TorsaTo;
import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;
import com.torsato.config.ChannelInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.DataReporter;
import com.torsato.config.IdStatusRequester;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.config.PreferenceStore;
import com.torsato.config.SdkEventReporter;
import com.torsato.dialog.DialogRouter;
import com.torsato.dialog.UserAgreementDialog;
import com.torsato.listener.ILoginListener;
import com.torsato.listener.VoidCallback;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：承载 H5 壳 (RaldeNorSDK)，登录、支付和角色上报交给渠道 (GP API) 和 SDK 层 (TorsaTo)。
 */
public class MainActivity extends Activity implements RaldeNorInterface {

    /**
     * Shared by every role upload and role creation below. The channel's result code is only
     * logged, so a failed upload never changes the game flow.
     */
    private final IGPUploadPlayerInfoObsv uploadObsv = new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(int resultCode) {
            MyLogger.i("uploadPlayerInfo: " + resultCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The shell is set up in a fixed order: first the activity and handler, then the six views
        // from activity_main, then its own onCreate.
        RaldeNorSDK sdk = RaldeNorSDK.getInstance();
        sdk.initGameActivity(this, this, new RaldeNorSDKHandler());
        sdk.initViewUI(findViewById(R.id.main_login), findViewById(R.id.main_bg), findViewById(R.id.main_update),
                findViewById(R.id.main_progress), findViewById(R.id.main_video), findViewById(R.id.main_layout));
        sdk.onCreate(this);

        // The channel API gets onCreate before initSdk. The init result is only logged, and
        // nothing in this activity waits for it.
        GPApiFactory.getGPApi().onCreate(this);
        GPApiFactory.getGPApi().initSdk(this, Config.CP_APP_ID, Config.CP_APP_KEY, new IGPSDKInitObsv() {
            @Override
            public void onInitFinish(GPSDKInitResult result) {
                MyLogger.i("GP initSdk: " + result.mInitErrCode);
            }
        });

        HeroHelper.openGame();
        JSONObject agreement = IdStatusRequester.getAgreementConfig(this);
        String version = agreement == null ? "" : agreement.optString("version", "");
        // The agreement dialog appears only when the config's version differs from the value
        // stored under agreedVersion. Both branches end in the same permission request, the
        // dialog's through its completion callback.
        if (version.equals(PreferenceStore.getPreference(this, "agreedVersion", ""))) {
            applyPermissions();
        } else {
            DialogRouter.show(this, UserAgreementDialog.class, DialogRouter.newArgs()
                    .put("pdg_activity", this)
                    .put("spls_listener", new VoidCallback() {
                        @Override
                        public void onComplete() {
                            applyPermissions();
                        }
                    }));
        }
    }

    /**
     * Permissions are requested through the shell, not directly. Their results come back through
     * onRequestPermissionsResult, which forwards them to the shell.
     */
    private void applyPermissions() {
        RaldeNorSDK.getInstance().applyAllPermissionAndDo(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE});
    }

    @Override
    protected void onResume() {
        super.onResume();
        RaldeNorSDK.getInstance().onResume(this);
        GPApiFactory.getGPApi().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RaldeNorSDK.getInstance().onPause(this);
        GPApiFactory.getGPApi().onPause(this);
    }

    /**
     * Unlike the other hooks, the shell and the channel API are torn down before
     * super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        RaldeNorSDK.getInstance().onDestroy(this);
        GPApiFactory.getGPApi().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RaldeNorSDK.getInstance().onNewIntent(this, intent);
        GPApiFactory.getGPApi().onNewIntent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RaldeNorSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
        GPApiFactory.getGPApi().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Only the shell receives permission results; the channel API is never given them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RaldeNorSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back is decided by the shell. Only when it calls back does the app report the exit,
        // finish and end the process with System.exit(0). Without that callback, back does
        // nothing, because super.onBackPressed is never called.
        RaldeNorSDK.getInstance().onBackPressed(new RaldeNorCallBackListener<Void>() {
            @Override
            public void onCallback(Void result) {
                SdkEventReporter.reportExit(SdkEventReporter.STATUS_SUCCESS);
                finish();
                System.exit(0);
            }
        });
    }

    /********************* RaldeNorInterface **************************************/

    @Override
    public void txOnGetAllPermission() {
        // Answers the permission step by sending the shell its play message with an empty
        // argument.
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");
    }

    @Override
    public void txLogin() {
        // TorsaTo.login reaches onSuccess only after both the channel login and its activation
        // step. On success, the uid is kept in HeroHelper and the shell opens the game door URL
        // with uid, token and agent appended, e.g. door?uid=42&token=abc&agent=a1.
        TorsaTo.getInstance().login(this, new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                HeroHelper.user_id = userInfo.getUid();
                HeroHelper.sdkLogin("1");
                RaldeNorSDK sdk = RaldeNorSDK.getInstance();
                sdk.sendMessage2SDK(RaldeNorSDK.SDK_MSG_SHOW_WEB, sdk.getGameDoorUrl() + "?uid=" + userInfo.getUid()
                        + "&token=" + userInfo.getToken() + "&agent=" + sdk.getAgent());
            }

            // Failure passes "0" to HeroHelper.sdkLogin where success passed "1". Failure and
            // cancel both re-enable the login button so the user can try again. Cancel calls
            // sdkLogin not at all.
            @Override
            public void onFailed(String msg) {
                HeroHelper.sdkLogin("0");
                RaldeNorSDK.getInstance().setLoginBtnReadyFlag(true);
                RaldeNorSDK.getInstance().showTipsLong(msg);
            }

            @Override
            public void onCancel() {
                RaldeNorSDK.getInstance().setLoginBtnReadyFlag(true);
                RaldeNorSDK.getInstance().showTipsLong("取消登录");
            }
        });
    }

    @Override
    public void txStartPay(String data) {
        // The page sends the order as JSON. Missing text fields come out empty, a missing price as
        // 0 and a missing count as 1. Only text that is not a JSON object is rejected: a tip is
        // shown and no order is made. For example, {"itemId":"g60","itemPrice":6} gives price 6.0
        // and count 1.
        GPSDKGamePayment payment = new GPSDKGamePayment();
        try {
            JSONObject json = new JSONObject(data);
            payment.mCurrentActivity = this;
            payment.mItemId = json.optString("itemId");
            payment.mItemName = json.optString("itemName");
            payment.mItemPrice = (float) json.optDouble("itemPrice", 0);
            payment.mItemCount = json.optInt("itemCount", 1);
            payment.mPaymentDes = json.optString("paymentDes");
            payment.mSerialNumber = json.optString("serialNumber");
            payment.mReserved = json.optString("reserved");
            payment.mPlayerId = json.optString("playerId");
            payment.mServerId = json.optString("serverId");
        } catch (JSONException e) {
            RaldeNorSDK.getInstance().showTips("支付参数错误");
            return;
        }
        // The order goes to HeroHelper before the purchase starts, stamped with the current Unix
        // time in seconds. It is therefore recorded even when the purchase fails or is cancelled.
        HeroHelper.createOrder(payment.mItemId, "", String.valueOf(System.currentTimeMillis() / 1000),
                payment.mSerialNumber);
        GPApiFactory.getGPApi().buy(payment, new IGPPayObsv() {
            @Override
            public void onPayFinish(GPPayResult result) {
                // Only error code 0 counts as paid. Any other code appears in the tip, e.g.
                // 支付失败(-1), and is reported as fail.
                boolean paid = result.mErrCode == 0;
                RaldeNorSDK.getInstance().showTips(paid ? "支付成功" : "支付失败(" + result.mErrCode + ")");
                SdkEventReporter.reportPay(paid ? SdkEventReporter.STATUS_SUCCESS : "fail");
            }
        });
    }

    @Override
    public void txOnEnterGame(String ext) {
        // Text that is not valid JSON skips the upload. Valid JSON also replaces the current role,
        // through playerInfo.
        GPSDKPlayerInfo info = playerInfo(ext);
        if (info != null) {
            GPApiFactory.getGPApi().uploadPlayerInfo(info, uploadObsv);
        }
    }

    @Override
    public void txOnCreateNewRole(String ext) {
        // The new role id is stored before HeroHelper.createRole runs. The channel is then told
        // through createPlayerInfo rather than uploadPlayerInfo.
        GPSDKPlayerInfo info = playerInfo(ext);
        if (info != null) {
            HeroHelper.role_id = info.mPlayerId;
            HeroHelper.createRole("1", "");
            GPApiFactory.getGPApi().createPlayerInfo(info, uploadObsv);
        }
    }

    @Override
    public void txOnRoleLevelUp(String ext) {
        // HeroHelper.userInfo receives the raw text even when it is not valid JSON, unlike the
        // channel upload after it.
        HeroHelper.userInfo(ext);
        GPSDKPlayerInfo info = playerInfo(ext);
        if (info != null) {
            GPApiFactory.getGPApi().uploadPlayerInfo(info, uploadObsv);
        }
    }

    @Override
    public void txOnRoleEnterServer(String ext) {
        // Entering a server records the server and role, then uploads the role to the channel.
        // Online reporting is restarted last: stopReporting ends any tracker for the previous
        // role, and startReporting reads the role that playerInfo has just stored in
        // ConfigManager.
        GPSDKPlayerInfo info = playerInfo(ext);
        if (info != null) {
            HeroHelper.serviceState(info.mServerId, "1");
            HeroHelper.role_id = info.mPlayerId;
            HeroHelper.roleLogin("1", "");
            GPApiFactory.getGPApi().uploadPlayerInfo(info, uploadObsv);
            OnlineStatusTracker.getInstance().stopReporting();
            OnlineStatusTracker.getInstance().startReporting(this, ConfigManager.getInstance().getRoleInfo());
        }
    }

    /**
     * 页面传来的角色 JSON 存为当前角色，并转成渠道的角色信息；JSON 无法解析时保留当前角色，返回 null
     */
    private GPSDKPlayerInfo playerInfo(String ext) {
        JSONObject json;
        try {
            json = new JSONObject(ext);
        } catch (JSONException e) {
            return null;
        }
        // Missing keys become empty text instead of failing, so any JSON object yields a role.
        RoleInfo role = new RoleInfo(json.optString("roleId"), json.optString("roleName"),
                json.optString("roleLevel"), json.optString("serverId"), json.optString("serverName"));
        // Stored before the conversion, so ConfigManager.getRoleInfo() returns this role to
        // txOnRoleEnterServer.
        ConfigManager.getInstance().setRoleInfo(role);
        GPSDKPlayerInfo info = new GPSDKPlayerInfo();
        info.mPlayerId = role.getRoleId();
        info.mPlayerNickName = role.getRoleName();
        info.mGameLevel = role.getRoleLevel();
        info.mServerId = role.getServerId();
        info.mServerName = role.getServerName();
        return info;
    }

    @Override
    public void txDoSomethingWithOutArgs(int action) {
        // Both variants go through report. Without arguments the JSON holds only the action, e.g.
        // {"action":3}. With arguments it also holds data, e.g. {"action":3,"data":"x"}.
        report(action, null);
    }

    @Override
    public void txDoSomethingWithArgs(int action, String data) {
        report(action, data);
    }

    /**
     * data is put as a plain string and not parsed, so JSON text passed in arrives as an escaped
     * string inside data.
     */
    private void report(int action, String data) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            if (data != null) {
                json.put("data", data);
            }
            DataReporter.report(this, json);
        } catch (JSONException e) {
            MyLogger.e("report: " + e.getMessage());
        }
    }

    @Override
    public void logout() {
        // Logs out of the SDK layer, and the channel if it is logged in, before sending the shell
        // its back-to-home message.
        TorsaTo.getInstance().logout(this);
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_BACK2HOME);
    }

    @Override
    public String txGetChannelIdStr() {
        return String.valueOf(ChannelInfo.getInstance().getChannelId());
    }
}
