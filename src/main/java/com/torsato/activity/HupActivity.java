/*
 * Loads the inherited url with a Referer header equal to that url, after giving the web view a
 * portrait-shaped area whenever the screen is wider than tall.
 */
package com.torsato.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.torsato.config.IdStatusRequester;
import com.torsato.config.ScreenMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * 横屏时将网页显示区域的宽高互换，按竖屏区域显示；
 */
public class HupActivity extends HuwActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenWidth = ScreenMetrics.getInstance(this).getScreenWidth();
        int screenHeight = ScreenMetrics.getInstance(this).getScreenHeight();
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        // Example: a 2400x1080 screen with an 80 px status bar gives 1080 wide by 2320 tall;
        // portrait screens keep their existing params.
        if (screenWidth > screenHeight) {
            // 横屏：宽=屏幕高，高=屏幕宽-状态栏高度
            lp.width = screenHeight;
            lp.height = screenWidth - IdStatusRequester.getStatusBarHeight(this);
        }
        webView.setLayoutParams(lp);
        loadUrlWithReferer();
    }

    private void loadUrlWithReferer() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", url);
        webView.loadUrl(url, headers);
    }
}
