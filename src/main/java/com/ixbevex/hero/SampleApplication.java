/*
 * Hooks RaldeNorSDK into the Application lifecycle. attachBaseContext forwards the application to
 * the SDK once its base context is set. onCreate runs the parent setup, suppresses the hidden-API
 * warning dialog on Android 9 and later, and then initialises the SDK with fixed package and
 * version values.
 */
package com.ixbevex.hero;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torsato.SdkApplication;
import com.tencent.smtt.sdk.QbSdk;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SampleApplication extends SdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        closeAndroidPDialog();

        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is " + b);
            }
        };

        // Any change to these values feeds straight into RaldeNorSDK's initialisation.
        RaldeNorSDK.getInstance().initApplication(
                this,
                "com.ixbevex.hero",
                31,
                "1.0.21012714",
                false);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext, so the application passed as this already has its
        // base context.
        RaldeNorSDK.getInstance().attachBaseContext(this);
    }

    private void closeAndroidPDialog() {
        // API 28 is Android 9, the first release that shows the hidden-API warning dialog, so
        // earlier versions skip the reflection.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The separate try blocks mean a failure in the first step does not skip the second. This
        // block gets the current ActivityThread through its static currentActivityThread method
        // and sets mHiddenApiWarningShown to true on that instance.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
