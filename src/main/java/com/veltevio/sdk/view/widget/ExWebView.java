/*
 * WebView for a payment page whose URL-loading hook sends any link that is not http or https to
 * another app through an ACTION_VIEW intent and leaves web links to the WebView.
 */
package com.veltevio.sdk.view.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Web view of a payment page: links of other schemes (a wallet app's) open in their app.
 */
public class ExWebView extends ExBaseWebView {

    public ExWebView(Context context) {
        super(context);
    }

    /**
     * Opens a non-http link with an ACTION_VIEW intent and returns true; http and https links
     * return false and stay with the WebView.
     */
    public boolean handleShouldOverrideUrlLoading(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app for the scheme the error is only printed, and true is still returned, so
            // the WebView does not load the link either.
            e.printStackTrace();
        }
        return true;
    }
}
