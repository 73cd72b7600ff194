/*
 * A Tencent X5 web view whose settings are applied in the two-argument constructor, the one layout
 * inflation calls, so an instance declared in XML has JavaScript and DOM storage before any page
 * loads.
 */
package com.ixbevex.hero.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The game page's web view: JavaScript and DOM storage on.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
