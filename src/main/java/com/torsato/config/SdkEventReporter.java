/*
 * Records SDK outcomes for init, login, pay, logout and exit as one-line JSON entries in the
 * secondary log through LogFileManager. Each method builds an object with the action name and an
 * info object holding the given status, the user's uid when ConfigManager has user info, and the
 * current time in milliseconds, for example
 * {"action":"pay","info":{"status":"cancel","timestamp":...}} with no user. A JSONException is
 * ignored and nothing is written for that call.
 */
package com.torsato.config;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkEventReporter {
    /**
     * STATUS_SUCCESS and STATUS_SUCCESS_ALT hold the same text, so entries written with either
     * look identical.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_SUCCESS_ALT = "success";
    public static final String STATUS_CANCEL = "cancel";
    public static final String INVOKE = "invoke";

    public static void reportInit(String result) {
        try {
            // The activity matters only if this is the first LogFileManager.getInstance call;
            // otherwise the existing instance is reused.
            Activity activity = ConfigManager.getInstance().getActivity();

            JSONObject outer = new JSONObject();
            outer.put("action", "init");

            JSONObject info = new JSONObject();
            info.put("status", result);
            // Without user info the uid key is left out of the entry rather than written as null.
            if (ConfigManager.getInstance().getUserInfo() != null) {
                info.put("uid", ConfigManager.getInstance().getUserInfo().getUid());
            }
            // Wall-clock milliseconds since the epoch, taken when the entry is built rather than
            // when it is written.
            info.put("timestamp", System.currentTimeMillis());
            outer.put("info", info);

            // Goes to the secondary log, whose directory is created if missing.
            LogFileManager.getInstance(activity).writeLogSecondary(outer.toString());
        } catch (JSONException ignored) {
        }
    }

    public static void reportLogin(String result) {
        try {
            Activity activity = ConfigManager.getInstance().getActivity();

            JSONObject outer = new JSONObject();
            outer.put("action", "login");

            JSONObject info = new JSONObject();
            info.put("status", result);
            if (ConfigManager.getInstance().getUserInfo() != null) {
                info.put("uid", ConfigManager.getInstance().getUserInfo().getUid());
            }
            info.put("timestamp", System.currentTimeMillis());
            outer.put("info", info);

            // Same layout as reportInit; only the action name differs.
            LogFileManager.getInstance(activity).writeLogSecondary(outer.toString());
        } catch (JSONException ignored) {
        }
    }

    public static void reportPay(String result) {
        try {
            Activity activity = ConfigManager.getInstance().getActivity();

            JSONObject outer = new JSONObject();
            outer.put("action", "pay");

            JSONObject info = new JSONObject();
            info.put("status", result);
            if (ConfigManager.getInstance().getUserInfo() != null) {
                info.put("uid", ConfigManager.getInstance().getUserInfo().getUid());
            }
            info.put("timestamp", System.currentTimeMillis());
            outer.put("info", info);

            // Written through the same synchronized writer, so entries from different threads are
            // not interleaved within one call.
            LogFileManager.getInstance(activity).writeLogSecondary(outer.toString());
        } catch (JSONException ignored) {
        }
    }

    public static void reportLogout(String result) {
        try {
            Activity activity = ConfigManager.getInstance().getActivity();

            JSONObject outer = new JSONObject();
            outer.put("action", "logout");

            JSONObject info = new JSONObject();
            info.put("status", result);
            if (ConfigManager.getInstance().getUserInfo() != null) {
                info.put("uid", ConfigManager.getInstance().getUserInfo().getUid());
            }
            info.put("timestamp", System.currentTimeMillis());
            outer.put("info", info);

            // Like the other reports, a missing user yields an entry with only status and
            // timestamp.
            LogFileManager.getInstance(activity).writeLogSecondary(outer.toString());
        } catch (JSONException ignored) {
        }
    }

    public static void reportExit(String result) {
        try {
            Activity activity = ConfigManager.getInstance().getActivity();

            JSONObject outer = new JSONObject();
            outer.put("action", "exit");

            JSONObject info = new JSONObject();
            info.put("status", result);
            if (ConfigManager.getInstance().getUserInfo() != null) {
                info.put("uid", ConfigManager.getInstance().getUserInfo().getUid());
            }
            info.put("timestamp", System.currentTimeMillis());
            outer.put("info", info);

            // Only JSONException is caught, so an exception thrown while getting the activity or
            // user reaches the caller.
            LogFileManager.getInstance(activity).writeLogSecondary(outer.toString());
        } catch (JSONException ignored) {
        }
    }
}
