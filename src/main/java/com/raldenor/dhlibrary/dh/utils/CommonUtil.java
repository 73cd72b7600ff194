/*
 * Gathers device identity and cell network details into static fields. getDeviceID caches a
 * telephony device id, falls back to the Android ID, and tries again while the cache holds
 * "unknown". initNetInfo builds a PhoneStateListener, registers it and feeds it the current cell
 * location once. That fills phoneType and the public phone_* fields at once, and later callbacks
 * refresh them.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * 公共方法
 */

public class CommonUtil {

    private static String sDeviceID;
    private static PhoneStateListener phoneStateListener;
    private static TelephonyManager telephonyManager;
    private static final int PHONE_TYPE_CMCC = 0;       //中国移动
    private static final int PHONE_TYPE_UNICOM = 1;     //中国联通
    private static final int PHONE_TYPE_CDMA = 2;       //中国电信
    /**
     * Written only by the listener's onCellLocationChanged; until initNetInfo runs and a location
     * is seen, they keep their defaults of 0 and empty strings.
     */
    public static int phoneType, phone_lac, phone_cid, phone_sid;
    public static String phone_mnc = "", phone_mcc = "";

    public static String getDeviceID(Context context) {
        // A cached "unknown" is not final, so each call looks the id up again until a real one is
        // found. Any exception from the telephony call, as well as an empty result, falls back to
        // the Android ID.
        if (sDeviceID == null || "unknown".equals(sDeviceID)) {
            try {
                TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                sDeviceID = localTelephonyManager.getDeviceId();
                if (isNullOrEmpty(sDeviceID)) {
                    sDeviceID = getAndroidId(context);
                }
            } catch (Exception e) {
                sDeviceID = getAndroidId(context);
            }
            return sDeviceID;
        } else {
            return sDeviceID;
        }
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace-only text counts as empty, so "  " returns true.
        if ((text == null) || (text.trim().length() == 0)) {
            return true;
        }
        return false;
    }

    public static String getAndroidId(Context context) {
        String AndroidId = "";
        try {
            AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ep) {
            ep.printStackTrace();
            AndroidId = "unknown";
        }
        // Never returns null or empty: a failed lookup and an empty value both become "unknown".
        if (null == AndroidId || AndroidId.length() == 0) {
            AndroidId = "unknown";
        }
        return AndroidId;
    }


    public static void initNetInfo(Context context) {
        // The listener must exist before listen is called. telephonyManager must be assigned
        // before the callback runs, because the callback reads the operator from it.
        InitPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);//监听
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        try {
            // Calling the callback directly fills the fields now rather than waiting for the first
            // change event; a failure here is only logged.
            if (telephonyManager.getCellLocation() != null) {
                phoneStateListener.onCellLocationChanged(telephonyManager.getCellLocation());
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }


    public static void InitPhoneStateListener() { //初始化电话状态监听器
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                if (location instanceof GsmCellLocation) {

                    phoneType = PHONE_TYPE_UNICOM;
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                    phone_cid = gsmCellLocation.getCid();//基站号 （用于gsm）
                    phone_sid = 0;
                    phone_lac = gsmCellLocation.getLac();//网络号 （用于gsm）
                    // The operator string is split by position: for "12345", mcc becomes "123" and
                    // mnc becomes "45". A shorter string leaves both fields unchanged.
                    String operator = telephonyManager.getNetworkOperator();
                    if (operator != null && operator.length() >= 5) {
                        phone_mcc = operator.substring(0, 3);
                        phone_mnc = operator.substring(3, 5);
                    }
                } else {
                    try {
                        // Every non-GSM location takes this branch. phoneType is set before the
                        // class check, so it stays CDMA even when that check throws, and the other
                        // fields then keep their old values.
                        phoneType = PHONE_TYPE_CDMA;
                        Class.forName("android.telephony.cdma.CdmaCellLocation");//判断是否有电信基站
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
                        phone_cid = cdmaCellLocation.getBaseStationId();//基站号
                        phone_sid = cdmaCellLocation.getSystemId(); //系统标示 （用于cdma）
                        phone_lac = cdmaCellLocation.getNetworkId();//网络标示 （用于cdma）
                        String operator = telephonyManager.getNetworkOperator();
                        if (operator != null && operator.length() >= 5) {
                            phone_mcc = operator.substring(0, 3);
                            phone_mnc = operator.substring(3, 5);
                        }
                    } catch (ClassNotFoundException cNFE) {
                    }
                }
                super.onCellLocationChanged(location);
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {

                super.onServiceStateChanged(serviceState);
            }
        };
    }
}
