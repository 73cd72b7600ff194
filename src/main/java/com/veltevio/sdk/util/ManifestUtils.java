/*
 * Finds the Application reflectively, then asks its PackageManager for the app's own
 * ApplicationInfo with GET_META_DATA and returns the metaData bundle.
 */
package com.veltevio.sdk.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class ManifestUtils {

    /**
     * Returns null when the application or its meta-data cannot be read.
     */
    public static Bundle getManifestMetaData() {
        Application app = ApplicationUtils.getApplication();
        if (app == null) {
            return null;
        }
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so callers get null in
            // that case too.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
