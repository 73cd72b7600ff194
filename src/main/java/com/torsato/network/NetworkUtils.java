/*
 * Reports the active network's type through the ConnectivityManager of ConfigManager's context, or
 * -1 when nothing is connected.
 */
package com.torsato.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsato.config.ConfigManager;

public class NetworkUtils {

    /**
     * 当前网络类型（ConnectivityManager.TYPE_*），无网络时为 -1
     */
    public static int getNetworkType() {
        // Any exception, such as a null context or a missing network-state permission, is
        // swallowed and also yields -1, so callers cannot tell an error from no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) ConfigManager.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return info.getType();
            }
        } catch (Exception e) {
        }
        return -1;
    }
}
