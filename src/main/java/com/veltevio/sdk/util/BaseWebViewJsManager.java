/*
 * forJsCallback attaches a new JsBridge to a WebView; when the page calls closeWebView, the call
 * is posted to the main thread and forwarded to whatever handler sJSHandler holds then.
 */
package com.veltevio.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Lets a web page call back into the app through the "GPSDKJsBridge" JavaScript object.
 */
public class BaseWebViewJsManager {

    public static final String JS_NAME = "GPSDKJsBridge";

    /**
     * Static and shared by every WebView; if it is unset when the page calls closeWebView, the
     * call does nothing.
     */
    public static JSHandler sJSHandler;

    public interface JSHandler {
        void onCloseWebViewCall();
    }

    public void forJsCallback(WebView webView) {
        webView.addJavascriptInterface(new JsBridge(), JS_NAME);
    }

    public static class JsBridge {

        /**
         * The page's close call. It arrives on a WebView thread, so the handler runs on the UI
         * thread.
         */
        @JavascriptInterface
        public void closeWebView() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Read inside the posted runnable, so the handler current at run time is used,
                    // not the one set at posting time.
                    if (sJSHandler != null) {
                        sJSHandler.onCloseWebViewCall();
                    }
                }
            });
        }
    }
}
