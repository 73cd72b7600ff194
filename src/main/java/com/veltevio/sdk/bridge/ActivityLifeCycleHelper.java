/*
 * Registered on the Application by GPApiFactory, it records each resumed activity in a static
 * field and clears it when that same activity is destroyed; IBridgeApi.getActivity falls back to
 * it.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the last resumed activity, so the bridge can show its UI without being handed one.
 */
public class ActivityLifeCycleHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every registered helper shares this one value; it keeps a strong reference to the
     * activity until that activity is destroyed.
     */
    private static Activity sCurrentActivity;

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sCurrentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the recorded one, so destroying an older
        // activity after another has resumed keeps the newer one.
        if (sCurrentActivity == activity) {
            sCurrentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
