/*
 * Shows a full-screen web page whose address comes from the INTENT_KEY_URL extra, with the web
 * view's clients and a close handler installed before the page loads. Link navigation is offered
 * first to the web view's own handler, and a close call from the page finishes the activity
 * through a static JS handler slot. While in the foreground the activity holds a partial wake
 * lock, acquired in onResume and released in onPause, and the web view is paused and resumed
 * alongside it.
 */
package com.veltevio.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltevio.sdk.util.BaseWebViewJsManager;
import com.veltevio.sdk.view.widget.ExBaseWebView;
import com.veltevio.sdk.view.widget.ExWebView;

public class H5PayActivity extends Activity {

    public static final String INTENT_KEY_URL = "INTENT_KEY_URL";
    private ExWebView mWebView;
    private PowerManager.WakeLock mWakeLock;
    private BaseWebViewJsManager.JSHandler mJSHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new ExWebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mWebView);
        // initWebView runs before loadUrl so the first navigation already goes through the custom
        // clients and the close handler is registered.
        initWebView();
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));
    }

    protected void initWebView() {
        // Any exception during setup is only logged; the page still loads with whichever steps
        // finished before the failure.
        try {
            WebViewClient client = new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true tells the WebView the URL was handled and must not be loaded;
                    // otherwise the default behaviour decides.
                    if (mWebView.handleShouldOverrideUrlLoading(url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            };
            ExBaseWebView.ExWebChromeClient webChromeClient = new ExBaseWebView.ExWebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
            };
            mWebView.setWebChromeClient(webChromeClient);
            mWebView.setWebViewClient(client);
            // The handler is a static field, so the activity that set it most recently is the one
            // a close call from the page finishes. onDestroy clears it while it is still this one's.
            BaseWebViewJsManager.sJSHandler = mJSHandler = new BaseWebViewJsManager.JSHandler() {
                @Override
                public void onCloseWebViewCall() {
                    try {
                        H5PayActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            new BaseWebViewJsManager().forJsCallback(mWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each onResume creates and acquires a new lock, so this releases the one from the
        // matching resume and the CPU is no longer kept awake once the activity leaves the
        // foreground.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // WebView.onPause and onResume exist only from API 11 (Honeycomb), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running even if the screen turns off; acquired without
        // a timeout, it is held until onPause.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BaseWebViewJsManager.sJSHandler == mJSHandler) {
            BaseWebViewJsManager.sJSHandler = null;
        }
        try {
            if (mWebView != null) {
                // Child views are removed before destroy, and failures while tearing down the web
                // view are only logged so onDestroy completes.
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
