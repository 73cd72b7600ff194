/*
 * Reads the full display size in pixels on every call. getInstance builds a new object each time,
 * so nothing is cached and sizes follow the current rotation: 1080 wide by 2340 high in portrait
 * becomes 2340 by 1080 in landscape.
 */
package com.torsato.config;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸（像素），每次按当前方向读取
 */
public class ScreenMetrics {
    private final Context context;

    private ScreenMetrics(Context context) {
        this.context = context;
    }

    public static ScreenMetrics getInstance(Context context) {
        return new ScreenMetrics(context);
    }

    private DisplayMetrics metrics() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the areas covered by system bars.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }
}
