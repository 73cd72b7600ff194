/*
 * Produces an id for the device and keeps it in the private shared preferences file unique, under
 * key uniqueId, so it is built only once until that data is cleared. The first call joins the wlan
 * MAC, Build.SERIAL and ANDROID_ID with no separators and commits the result. Later calls return
 * the stored string unchanged, even if those sources change.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 获取设备唯一的id值,  mac+serial+android_id , mac代表无线网卡的地址
 */
public class UniqueIdUtil {

    public static String getUniqueId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        String uniqueId = sp.getString("uniqueId", "");
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = getAddressMAC()
                    + Build.SERIAL
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("uniqueId", uniqueId);
            // commit writes synchronously, so the id is saved before it is returned.
            editor.commit();
        }
        return uniqueId;
    }

    /**
     * Gives the same result as RaldenorHelper.getAddressMAC and logs each interface. An exception
     * keeps whatever was found before it.
     */
    private static String getAddressMAC() {
        String macAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface iF = en.nextElement();
                byte[] by = iF.getHardwareAddress();
                if (by == null || by.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : by) {
                    builder.append(String.format("%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                String mac = builder.toString();
                final String name = iF.getName();
                if (name.contains("wlan")) {
                    macAddress = mac;
                }

                // Logs every interface that has a hardware address, not only wlan ones.
                Log.i("mac", "iF.getName()="+iF.getName());
                Log.i("mac", "mac="+mac);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }


}
