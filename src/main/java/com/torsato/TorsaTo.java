/*
 * Singleton entry of the SDK layer for login, account switching, logout and extension calls. login
 * wraps the game's listener, keeps the wrapper for getLoginListener and starts the channel login.
 * A successful channel result opens the activation-code dialog. The wrapper is never called in
 * this class, only handed out, so its save-and-notify steps run when another class calls it. The
 * switch-account listener is wrapped the same way. logout clears the stored user and stops online
 * reporting.
 */
package com.torsato;

import android.app.Activity;
import android.content.Context;

import com.torsato.bean.UserInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.DataReporter;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.config.SdkContext;
import com.torsato.config.SdkEventReporter;
import com.torsato.dialog.ActiveCodeDialog;
import com.torsato.dialog.DialogRouter;
import com.torsato.listener.ILoginListener;
import com.torsato.listener.ISwitchAccountListener;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPUserObsv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 入口：登录、登出、扩展接口
 */
public class TorsaTo {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TorsaTo instance = null;

    private ILoginListener loginListener;
    private ISwitchAccountListener switchAccountListener;

    private TorsaTo() {
    }

    public static TorsaTo getInstance() {
        if (instance == null) {
            synchronized (TorsaTo.class) {
                if (instance == null) {
                    instance = new TorsaTo();
                }
            }
        }
        return instance;
    }

    /**
     * 通过渠道（GP API）登录，再显示激活码对话框；激活成功后保存用户、记录登录并通知游戏。
     */
    public void login(final Activity activity, final ILoginListener listener) {
        // Each login replaces the stored wrapper, so only the latest caller's listener is reached.
        loginListener = new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // The user is saved before the report and before the game is notified, so
                // getUserInfo already returns it inside the game's callback.
                ConfigManager.getInstance().setUserInfo(userInfo);
                SdkEventReporter.reportLogin(SdkEventReporter.STATUS_SUCCESS);
                listener.onSuccess(userInfo);
            }

            @Override
            public void onFailed(String msg) {
                listener.onFailed(msg);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        };
        ConfigManager.getInstance().setActivity(activity);
        // Set before the channel call. This class clears it only when the channel login fails.
        ConfigManager.getInstance().setLoginInProgress(true);
        final IGPApi api = GPApiFactory.getGPApi();
        api.login(activity, new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult result) {
                // A nonzero code fails through the game's listener directly, e.g. code 5 shows as
                // 登录失败(5). The wrapper is skipped, so no user is saved and no dialog opens.
                if (result.mErrCode != 0) {
                    ConfigManager.getInstance().setLoginInProgress(false);
                    SdkEventReporter.reportLogin("fail");
                    listener.onFailed("登录失败(" + result.mErrCode + ")");
                    return;
                }
                UserInfo userInfo = new UserInfo(api.getLoginUin(), api.getAccountName(), api.getLoginToken());
                DialogRouter.show(activity, ActiveCodeDialog.class, DialogRouter.newArgs()
                        .put("key_callback", 0)
                        .put("key_content", userInfo));
            }
        });
    }

    public ILoginListener getLoginListener() {
        return loginListener;
    }

    public ISwitchAccountListener getSwitchAccountListener() {
        return switchAccountListener;
    }

    /**
     * 切换账号：激活码对话框成功后先保存新用户并重新开始在线上报，再通知游戏
     */
    public void setSwitchAccountListener(final ISwitchAccountListener listener) {
        // A null listener clears the stored one. Otherwise the new user is saved and
        // onAccountSwitched runs before the game's callback, so that callback already sees the new
        // account.
        this.switchAccountListener = listener == null ? null : new ISwitchAccountListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                SdkContext.getInstance().setUserInfo(userInfo);
                SdkContext.getInstance().onAccountSwitched();
                SdkEventReporter.reportLogin(SdkEventReporter.STATUS_SUCCESS);
                listener.onSuccess(userInfo);
            }

            @Override
            public void onFailed(String msg) {
                listener.onFailed(msg);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        };
    }

    public UserInfo getUserInfo() {
        return ConfigManager.getInstance().getUserInfo();
    }

    /**
     * 登出：渠道有登录时先登出渠道，再清除用户并停止在线上报
     */
    public void logout(Activity activity) {
        IGPApi api = GPApiFactory.getGPApi();
        // The logout is reported and local state is cleared even when the channel was not logged
        // in.
        if (api.isLogin()) {
            api.logout();
        }
        SdkEventReporter.reportLogout(SdkEventReporter.STATUS_SUCCESS);
        ConfigManager.getInstance().setUserInfo(null);
        OnlineStatusTracker.getInstance().stopReporting();
    }

    public void callExtendApi(Context ctx, int type) {
        // Sends {"extendApi": type} through DataReporter, e.g. type 2 gives {"extendApi":2}. If
        // building the JSON fails, nothing is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("extendApi", type);
            DataReporter.report(ctx, json);
        } catch (JSONException e) {
        }
    }
}
