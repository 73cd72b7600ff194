/*
 * Runs before any activity. It loads the config, gives ConfigManager the application context,
 * points DataReporter at dataUrl when the config sets one, then registers online-status lifecycle
 * tracking and reports init.
 */
package com.torsato;

import android.app.Application;
import android.text.TextUtils;

import com.torsato.config.AppInfo;
import com.torsato.config.ConfigLoader;
import com.torsato.config.ConfigManager;
import com.torsato.config.DataReporter;
import com.torsato.config.OnlineStatusTracker;
import com.torsato.config.SdkEventReporter;

/**
 * SDK 的 Application：读入配置，登记在线状态跟踪，写初始化日志
 */
public class SdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigLoader.loadConfig(this);
        ConfigManager.getInstance().setContext(getApplicationContext());
        String dataUrl = AppInfo.getInstance().getString("dataUrl");
        // An empty or missing dataUrl leaves DataReporter's existing value in place.
        if (!TextUtils.isEmpty(dataUrl)) {
            DataReporter.dataUrl = dataUrl;
        }
        OnlineStatusTracker.getInstance().registerLifecycle(this);
        SdkEventReporter.reportInit(SdkEventReporter.STATUS_SUCCESS);
    }
}
