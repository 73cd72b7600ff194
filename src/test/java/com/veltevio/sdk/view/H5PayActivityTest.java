/*
 * Starts H5PayActivity with a URL extra and checks three things: its ExWebView loads that URL, the
 * page's JS bridge can close the activity, and links are routed by scheme. An http link stays in
 * the page, while other schemes go to an outside app through ACTION_VIEW.
 */
package com.veltevio.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.veltevio.sdk.util.BaseWebViewJsManager;
import com.veltevio.sdk.view.widget.ExWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class H5PayActivityTest {

    private H5PayActivity start() {
        Intent intent = new Intent().putExtra(H5PayActivity.INTENT_KEY_URL, "https://pay.local/order?id=7");
        return Robolectric.buildActivity(H5PayActivity.class, intent).setup().get();
    }

    private static ExWebView webView(H5PayActivity activity) {
        // Assumes that the activity's content view holds the web view as its first child.
        return (ExWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsTheUrlAndThePageCloseCallFinishes() {
        H5PayActivity activity = start();
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals("https://pay.local/order?id=7", web.getLastLoadedUrl());

        ((BaseWebViewJsManager.JsBridge) web.getJavascriptInterface(BaseWebViewJsManager.JS_NAME))
                .closeWebView();
        // closeWebView does not finish the activity at once; the finish happens only after the
        // main looper is idled, so the close is posted to the main thread.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSchemesOpenInTheirAppAndHttpStaysInThePage() {
        H5PayActivity activity = start();
        ExWebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // False means the WebView loads the http link itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://pay.local/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // True means the page keeps its URL, and an ACTION_VIEW intent carrying the full weixin
        // URI is started instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", opened.getDataString());
    }
}
