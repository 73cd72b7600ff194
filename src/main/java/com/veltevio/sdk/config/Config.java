/*
 * Two compile-time String constants, inlined into any code that reads them.
 */
package com.veltevio.sdk.config;

/**
 * The app's ids with the GP channel.
 */
public class Config {
    public static final String CP_APP_ID = "1001";
    public static final String CP_APP_KEY = "ixbevex_hero_1001";
}
