/*
 * Sizes the inherited web view to the full screen width and height from ScreenMetrics, then loads
 * the inherited url with no extra headers.
 */
package com.torsato.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.torsato.config.ScreenMetrics;

/**
 * 以屏幕宽高作为网页显示区域的大小；
 */
public class HulActivity extends HuwActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        lp.width = ScreenMetrics.getInstance(this).getScreenWidth();
        lp.height = ScreenMetrics.getInstance(this).getScreenHeight();
        // Reapplying the params object makes the new size take effect on the next layout pass.
        webView.setLayoutParams(lp);
        webView.loadUrl(url);
    }
}
