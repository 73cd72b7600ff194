/*
 * Returns the MiluApi singleton as the game's IGPApi, first hooking ActivityLifeCycleHelper into
 * the running Application once per Application.
 */
package com.veltevio.sdk.access;

import android.app.Application;

import com.veltevio.sdk.bridge.ActivityLifeCycleHelper;
import com.veltevio.sdk.milu.MiluApi;
import com.veltevio.sdk.util.ApplicationUtils;

/**
 * Hands out this app's channel bridge.
 */
public class GPApiFactory {
    private static Application sRegisteredApp;

    /**
     * On first use in an application it registers ActivityLifeCycleHelper there, so the bridge
     * knows the current activity.
     */
    public static IGPApi getGPApi() {
        Application app = ApplicationUtils.getApplication();
        // Comparing with sRegisteredApp keeps repeated calls from registering extra helpers; if no
        // Application is found, nothing is registered and the bridge is still returned.
        if (app != null && app != sRegisteredApp) {
            app.registerActivityLifecycleCallbacks(new ActivityLifeCycleHelper());
            sRegisteredApp = app;
        }
        return MiluApi.getInstance();
    }
}
