/*
 * Channel fields are read from AppInfo on every call, so values put later are seen; the two
 * numeric fields go through toInt. This is an eager singleton with no state of its own.
 */
package com.torsato.config;

/**
 * 渠道信息（来自配置）
 */
public class ChannelInfo {
    private static final ChannelInfo instance = new ChannelInfo();

    private ChannelInfo() {
    }

    public static ChannelInfo getInstance() {
        return instance;
    }

    public String getProductId() {
        return AppInfo.getInstance().getString("productId");
    }

    public int getChannelId() {
        return toInt(AppInfo.getInstance().getString("channelId"));
    }

    public String getChannelName() {
        return AppInfo.getInstance().getString("channelName");
    }

    public int getChannelImgId() {
        return toInt(AppInfo.getInstance().getString("channelImgId"));
    }

    /**
     * Null, blank or non-numeric text gives 0; the null case fails on trim and is caught.
     * Surrounding spaces are trimmed, so " 12 " gives 12.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
