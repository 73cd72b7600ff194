/*
 * Shows an agreement page in a WebView inside a dialog. bindParams reads the title and URL through
 * getParam, and createContentView creates the WebView. buildContent then configures that WebView
 * and loads the URL, so bindParams and createContentView must both run before it. When a page
 * finishes loading, injected script clears the body background so the transparent WebView shows
 * the dialog behind it. Back navigation closes this dialog and reopens the previous one. Width and
 * height come from the screen's short side and density, and are computed once into static fields
 * shared by every instance.
 */
package com.torsato.dialog;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.torsato.config.ResourceIdResolver;

import java.util.Map;

/**
 * @Description: 用户协议显示网页
 */
public class ProtocolWebDialog extends BaseDialog {

    /**
     * 缩放计算的基准屏幕密度（dpi）
     */
    private static final float BASE_DENSITY_DPI = 720f;
    /**
     * 对话框最大宽度（dp）
     */
    private static final float MAX_WIDTH_DP = 360f;
    /**
     * 对话框最大高度（dp）
     */
    private static final float MAX_HEIGHT_DP = 280f;

    /**
     * 缓存的对话框宽度（px），避免重复计算
     */
    private static int cachedWidth = 0;

    /**
     * 缓存的对话框高度（px），避免重复计算
     */
    private static int cachedHeight = 0;

    /**
     * Taken from the "protocol_title" and "protocol_url" parameters in bindParams and used only by
     * buildContent.
     */
    private String title;
    private String url;

    /**
     * Created in createContentView; buildContent dereferences it, so calling buildContent first
     * would throw.
     */
    private WebView webView;

    public ProtocolWebDialog(Activity activity, int style) {
        super(activity, style);
    }

    public ProtocolWebDialog(Activity activity) {
        this(activity, ResourceIdResolver.getStyleId(activity, "HuThemeCustomDialog"));
    }


    @Override
    void buildContent() {
        setTitle(title);
        setTitleTextSize(20F);
        // Color 0 is fully transparent ARGB; it pairs with the script in onPageFinished that makes
        // the page body transparent too.
        webView.setBackgroundColor(0); // 设置背景色

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        //缩放到屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the page follows load into this same WebView, and returning true tells
                // WebView the host handled them, so browsing stays inside the dialog.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Builds a function that sets the first body element's background to fully
                // transparent white and calls it; running it through a javascript: URL depends on
                // JavaScript being enabled above.
                String js = "function getSub(){";
                js += "document.getElementsByTagName('body')[0].style.background='rgba(255,255,255,0)'};getSub();";//网页背景设为透明
                webView.loadUrl("javascript:"+js);
            }

        });
    }

    @Override
    public void bindParams(Map<String, Object> params) {
        super.bindParams(params);
        title = (String) getParam("protocol_title");
        url = (String) getParam("protocol_url");
    }


    @Override
    int getGravity() {
        return 0;
    }

    @Override
    protected View createContentView() {
        LinearLayout containerLayout = new LinearLayout(context);
        webView = new WebView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(10,0,10,10);
        webView.setLayoutParams(lp);
        containerLayout.addView(webView);
        return containerLayout;
    }

    @Override
    public void onBackPressed() {
        // The current dialog is dismissed first, then DialogRouter is asked to show the previous
        // one, returning to the dialog that opened this page.
        DialogRouter.dismissCurrent(context);
        DialogRouter.showPrevious(context);
    }

    /**
     * 获取对话框宽度（像素）
     * 根据屏幕密度计算对话框大小，结果会被缓存
     */
    @Override
    public int getDialogWidth() {
        // A cached value of 0 or less triggers the calculation; once positive it is reused for all
        // instances until the process ends.
        if (cachedWidth <= 0) {

            // Example: on a 1080x2400 screen at 440 dpi, 720/440 ≈ 1.64 is clamped to 1.0, so the
            // width is min(972, dpToPx(360)). Only screens above 720 dpi shrink the factor; a
            // densityDpi of 0 gives Infinity, which is also clamped to 1.0.
            float scaleFactor = BASE_DENSITY_DPI / displayMetrics.densityDpi;

            // 缩放比例最大为1.0
            scaleFactor = Math.min(scaleFactor, 1.0f);

            int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            float calculatedWidth = shortSide * scaleFactor;

            cachedWidth = Math.min((int) (calculatedWidth * 0.9), dpToPx(MAX_WIDTH_DP));

            if (cachedWidth > shortSide) {
                cachedWidth = shortSide;
            }
        }
        return cachedWidth;
    }

    /**
     * 获取对话框高度（像素）
     * 根据屏幕密度计算对话框大小，结果会被缓存
     */
    @Override
    public int getDialogHeight() {
        if (cachedHeight <= 0) {


            float scaleFactor = BASE_DENSITY_DPI / displayMetrics.densityDpi;

            // 缩放比例最大为1.0
            scaleFactor = Math.min(scaleFactor, 1.0f);

            int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            float calculatedWidth = shortSide * scaleFactor;

            // Uses 0.8 of the scaled short side instead of 0.9 and is capped at dpToPx(280); the
            // same 1080-pixel example gives min(864, dpToPx(280)).
            cachedHeight = Math.min((int) (calculatedWidth * 0.8), dpToPx(MAX_HEIGHT_DP));

            // 限制不超过屏幕短边
            if (cachedHeight > shortSide) {
                cachedHeight = shortSide;
            }
        }
        return cachedHeight;
    }
}
