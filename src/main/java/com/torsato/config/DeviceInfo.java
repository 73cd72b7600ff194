/*
 * Device identifiers and system details. The singleton keeps the application context of whichever
 * caller creates it first; later getInstance calls ignore their argument. Only the SDK device id
 * is cached: it is held in memory, persisted through PreferenceStore under "usdkDeviceId" and
 * generated once. The telephony ids need READ_PHONE_STATE and return "" rather than null when that
 * permission is missing or the lookup fails. Screen size is measured afresh on each call through
 * ScreenMetrics.
 */
package com.torsato.config;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {
    private static final String KEY_USDK_DEVICE_ID = "usdkDeviceId";
    private static volatile DeviceInfo instance = null;

    private final Context context;
    private String usdkDeviceId;

    private DeviceInfo(Context context) {
        // The application context is kept so that this process-long singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        }
        return instance;
    }

    /**
     * SDK 设备号：首次生成后保存在 PreferenceStore 中
     */
    public synchronized String getUsdkDeviceId() {
        // The id is looked up in order: memory first, then the stored preference, then a new
        // random UUID written back so later runs reuse it. The method is synchronized so two
        // threads cannot each generate a different id.
        if (TextUtils.isEmpty(usdkDeviceId)) {
            usdkDeviceId = (String) PreferenceStore.getPreference(context, KEY_USDK_DEVICE_ID, "");
            if (TextUtils.isEmpty(usdkDeviceId)) {
                usdkDeviceId = UUID.randomUUID().toString();
                PreferenceStore.putPreference(context, KEY_USDK_DEVICE_ID, usdkDeviceId);
            }
        }
        return usdkDeviceId;
    }

    public String getImei(Context ctx) {
        if (!PermissionUtils.hasPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            // Exceptions from the telephony service, such as a SecurityException, are caught and
            // give "".
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public String getImsi(Context ctx) {
        if (!PermissionUtils.hasPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            String imsi = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public String getAndroidId(Context ctx) {
        // A null value from settings becomes "".
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getOsVersionCode() {
        // Returns the API level as text, for example "29".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public int getScreenWidth() {
        return ScreenMetrics.getInstance(context).getScreenWidth();
    }

    public int getScreenHeight() {
        return ScreenMetrics.getInstance(context).getScreenHeight();
    }
}
