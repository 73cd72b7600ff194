/*
 * Sends activation-code checks and online reports to URLs read from config. Both methods build
 * their query parameters on the caller's thread from config, channel and user data, then POST over
 * HTTP on TaskExecutor's pool. Activation hands its outcome back to the listener on the main
 * thread, while the online report only logs the response code. The single instance is created
 * lazily with double-checked locking.
 */
package com.torsato.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;
import com.torsato.config.AppInfo;
import com.torsato.config.AppUtils;
import com.torsato.config.ChannelInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.DeviceInfo;
import com.torsato.config.SdkConstants;
import com.torsato.config.TaskExecutor;
import com.torsato.error.ErrorUtils;
import com.torsato.listener.ILoginListener;

import org.json.JSONObject;

/**
 * 激活码校验与在线上报。激活只在服务器接受（HTTP 200 且 code 为 0）时成功，
 * 失败信息为 "code:<code>,<msg>"。
 */
public class ActiveCodeManager {
    private static final String TAG = "frameLib.acm";
    private static volatile ActiveCodeManager instance = null;

    private ActiveCodeManager() {
    }

    public static ActiveCodeManager getInstance() {
        if (instance == null) {
            synchronized (ActiveCodeManager.class) {
                if (instance == null) {
                    instance = new ActiveCodeManager();
                }
            }
        }
        return instance;
    }

    public void activate(Context ctx, String activeCode, final ILoginListener listener, final UserInfo userInfo) {
        // Parameters are gathered here, before the background task starts, so the device id and
        // config values are those at call time. A null user gives "" for uid, username and token.
        final QueryParams params = baseParams(userInfo)
                .add("code", activeCode)
                .add("username", userInfo == null ? "" : userInfo.getUsername())
                .add("token", userInfo == null ? "" : userInfo.getToken())
                .add("deviceId", DeviceInfo.getInstance(ctx).getUsdkDeviceId());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    HttpResponse response = new HttpClient()
                            .setRequest(new ApiRequest("POST", AppInfo.getInstance().getString("activeUrl"), params))
                            .execute();
                    // The body is parsed as JSON whatever the HTTP status, so a non-JSON error
                    // page goes to the catch below.
                    JSONObject json = new JSONObject(new String(response.getResponseBody(), "UTF-8"));
                    // A body without "code" counts as DEFAULT_ERROR_CODE.
                    int code = json.optInt("code", SdkConstants.DEFAULT_ERROR_CODE);
                    // Success needs both HTTP 200 and a code equal to STATUS_OK; otherwise the
                    // message is "code:" plus the code, a comma and msg. For example, code 1002
                    // with msg "expired" gives "code:1002,expired", and a missing msg gives
                    // "code:1002,".
                    error = (response.getResponseCode() == 200 && code == SdkConstants.STATUS_OK)
                            ? null : "code:" + code + "," + json.optString("msg");
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                    // Network, parsing and encoding failures all map to the default code with a
                    // fixed message.
                    error = "code:" + SdkConstants.DEFAULT_ERROR_CODE + ",激活请求失败";
                }
                // Copied to a final local so the main-thread runnable can capture it.
                final String msg = error;
                // The listener must not be null. It is called on the main thread exactly once per
                // activate call.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (msg == null) {
                            listener.onSuccess(userInfo);
                        } else {
                            listener.onFailed(msg);
                        }
                    }
                });
            }
        });
    }

    public void reportOnline(Activity activity, RoleInfo roleInfo) {
        // Uses the user stored in ConfigManager, not one passed in. A null role sends "" for every
        // role field.
        final QueryParams params = baseParams(ConfigManager.getInstance().getUserInfo())
                .add("roleId", roleInfo == null ? "" : roleInfo.getRoleId())
                .add("roleName", roleInfo == null ? "" : roleInfo.getRoleName())
                .add("serverId", roleInfo == null ? "" : roleInfo.getServerId())
                .add("serverName", roleInfo == null ? "" : roleInfo.getServerName());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = new HttpClient()
                            .setRequest(new ApiRequest("POST", AppInfo.getInstance().getString("onlineUrl"), params))
                            .execute();
                    // Only the response code is logged; the body is not read, and failures never
                    // reach the caller.
                    Log.d(TAG, "online rsp:" + response.getResponseCode());
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        });
    }

    private static QueryParams baseParams(UserInfo userInfo) {
        // channelId is sent as "0" when the config value is missing or not a number.
        return new QueryParams()
                .add("appId", AppInfo.getInstance().getAppId())
                .add("channelId", String.valueOf(ChannelInfo.getInstance().getChannelId()))
                .add("uid", userInfo == null ? "" : userInfo.getUid());
    }
}
