/*
 * Forwards to the state held by ConfigManager's singleton, and coordinates the reset after an
 * account switch with OnlineStatusTracker.
 */
package com.torsato.config;

import android.app.Activity;

import com.torsato.bean.UserInfo;

/**
 * 对 ConfigManager 所持 SDK 状态的访问，自身不保存状态
 */
public class SdkContext {
    private static final SdkContext instance = new SdkContext();

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return ConfigManager.getInstance().getActivity();
    }

    public void setUserInfo(UserInfo userInfo) {
        ConfigManager.getInstance().setUserInfo(userInfo);
    }

    public boolean isActivationRequired() {
        return ConfigManager.getInstance().isActivationRequired();
    }

    /**
     * 切换账号后：旧角色作废，在线上报为新账号重新开始
     */
    public void onAccountSwitched() {
        // The role is cleared first, so the reporting restarted below begins with no role from the
        // old account.
        ConfigManager.getInstance().setRoleInfo(null);
        // Reporting is stopped before it is started again, so reporting for the old account does
        // not run alongside the new one.
        OnlineStatusTracker.getInstance().stopReporting();
        OnlineStatusTracker.getInstance().startReporting(getActivity(), null);
    }
}
