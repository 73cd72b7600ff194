/*
 * Process-wide key/value store of configuration strings and string lists, filled through the put
 * methods and read by ChannelInfo, ConfigManager, IdStatusRequester and ActiveCodeManager. The
 * single instance is created lazily with double-checked locking on a volatile field. Every map
 * access takes the instance lock, so readers and writers on different threads see whole updates.
 */
package com.torsato.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK 配置项（由 ConfigLoader 从配置文件读入）
 */
public class AppInfo {
    private static volatile AppInfo instance = null;

    private final HashMap<String, String> strings = new HashMap<String, String>();
    private final HashMap<String, ArrayList<String>> stringArrays = new HashMap<String, ArrayList<String>>();

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier value stored under the same key.
     */
    public synchronized void putString(String key, String value) {
        strings.put(key, value);
    }

    public synchronized void putStringArray(String key, ArrayList<String> value) {
        stringArrays.put(key, value);
    }

    /**
     * Returns null for a key that was never put.
     */
    public synchronized String getString(String key) {
        return strings.get(key);
    }

    public String getAppId() {
        return getString("appId");
    }
}
