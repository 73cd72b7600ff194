/*
 * Process-wide holder of SDK session state: context, activity, logged-in user, current role and a
 * login-in-progress flag. It also offers getters for config strings, which read AppInfo on every
 * call. State is set by callers and kept in plain fields with no locking. SdkContext reaches the
 * activity, user and role through this class. The lazy instance uses double-checked locking on a
 * volatile field.
 */
package com.torsato.config;

import android.app.Activity;
import android.content.Context;

import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;

/**
 * SDK 状态（登录的 Activity、用户、角色）及配置项的读取
 */
public class ConfigManager {
    private static volatile ConfigManager instance = null;

    private Context context;
    private Activity activity;
    private UserInfo userInfo;
    private RoleInfo roleInfo;
    private boolean loginInProgress = false;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    /**
     * Records acceptance as a persisted preference through IdStatusRequester.setAgreed. The
     * accepted version is saved separately by IdStatusRequester.saveAgreedVersion.
     */
    public void onAgreementAccepted(Context ctx) {
        IdStatusRequester.setAgreed(ctx, true);
    }

    public String getProjectId(Context ctx) {
        return AppInfo.getInstance().getString("projectId");
    }

    public String getDeviceNum(Context ctx) {
        return AppInfo.getInstance().getString("deviceNum");
    }

    public String getChannelSdkVersion() {
        return AppInfo.getInstance().getString("channelSdkVersion");
    }

    /**
     * This is the package name from config, not the one the running Context reports.
     */
    public String getPackageName() {
        return AppInfo.getInstance().getString("packageName");
    }

    public String getPushToken() {
        // A missing push token is returned as "" rather than null.
        String token = AppInfo.getInstance().getString("pushToken");
        return token == null ? "" : token;
    }

    public String getLogPrefix() {
        return AppInfo.getInstance().getString("logPrefix");
    }

    /**
     * Always returns true in this code.
     */
    public boolean isActivationRequired() {
        return true;
    }
}
