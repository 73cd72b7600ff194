/*
 * Static helpers for the agreement flow. They read the status bar height, parse the agreement JSON
 * from config, persist whether the user accepted and which version, and post work to the main
 * thread.
 */
package com.torsato.config;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class IdStatusRequester {

    public static int getStatusBarHeight(Context ctx) {
        // Looks up the framework dimension by name. An id of 0 means the platform has no such
        // dimension, and the height is then reported as 0.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 配置中的协议信息（priAgrName/Url, userAgrName/Url, childAgrName/Url, sdkAgrName/Url, version），没有时为 null
     */
    public static JSONObject getAgreementConfig(Context ctx) {
        String agreement = AppInfo.getInstance().getString("agreement");
        // Returns null when the config has no "agreement" text or the text is not a valid JSON
        // object.
        if (TextUtils.isEmpty(agreement)) {
            return null;
        }
        try {
            return new JSONObject(agreement);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setAgreed(Context ctx, boolean agreed) {
        // Stored as a boolean under "agreed"; ConfigManager.onAgreementAccepted calls this with
        // true.
        PreferenceStore.putPreference(ctx, "agreed", agreed);
    }

    public static void saveAgreedVersion(Context ctx, String version) {
        PreferenceStore.putPreference(ctx, "agreedVersion", version);
    }

    /**
     * Same as AppUtils.runOnMainThread: the runnable is always queued, never run inline.
     */
    public static void post(Runnable runnable) {
        AppUtils.runOnMainThread(runnable);
    }
}
