/*
 * WebView subclass whose constructor turns JavaScript and DOM storage on in its settings, so every
 * instance, ExWebView included, starts with both enabled.
 */
package com.veltevio.sdk.view.widget;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView set up for the channel's pages: JavaScript and DOM storage on.
 */
public class ExBaseWebView extends WebView {

    public ExBaseWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Empty subclass, so it keeps WebChromeClient's default behaviour.
     */
    public static class ExWebChromeClient extends WebChromeClient {
    }
}
