package com.torsato;

import android.app.Activity;
import android.content.Context;

import com.torsato.bean.UserInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.DataReporter;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.config.SdkEventReporter;
import com.torsato.listener.ILoginListener;
import com.torsato.listener.ISwitchAccountListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 入口：登录、登出、扩展接口
 */
public class TorsaTo {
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

    public ILoginListener getLoginListener() {
        return loginListener;
    }

    public ISwitchAccountListener getSwitchAccountListener() {
        return switchAccountListener;
    }

    public void setSwitchAccountListener(ISwitchAccountListener listener) {
        this.switchAccountListener = listener;
    }

    public UserInfo getUserInfo() {
        return ConfigManager.getInstance().getUserInfo();
    }

    public void logout(Activity activity) {
        SdkEventReporter.reportLogout(SdkEventReporter.STATUS_SUCCESS);
        ConfigManager.getInstance().setUserInfo(null);
        OnlineStatusTracker.getInstance().stopReporting();
    }

    public void callExtendApi(Context ctx, int type) {
        try {
            JSONObject json = new JSONObject();
            json.put("extendApi", type);
            DataReporter.report(ctx, json);
        } catch (JSONException e) {
        }
    }
}
