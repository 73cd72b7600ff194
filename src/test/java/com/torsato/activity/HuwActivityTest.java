/*
 * Starts each page activity with a url extra on a 320x470 dp mdpi screen, where one dp is one
 * pixel, and checks the WebView's size, the window flags, the JavaScript setting and the loaded
 * URL. In landscape the portrait page keeps portrait sides, takes the status bar off its height,
 * and sends the page URL as Referer.
 */
package com.torsato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torsato.config.IdStatusRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class HuwActivityTest {

    private static final String URL = "http://127.0.0.1/page.html";

    /**
     * Builds the activity with the url extra and runs setup, which takes it through create, start
     * and resume.
     */
    private <T extends HuwActivity> T start(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", URL);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void fullScreenPagesLoadTheIntentUrl() {
        // HulActivity and HuslActivity both fill the whole screen, 320 by 470 px at mdpi.
        for (Class<? extends HuwActivity> type : Arrays.asList(HulActivity.class, HuslActivity.class)) {
            HuwActivity activity = start(type);
            ViewGroup.LayoutParams lp = activity.webView.getLayoutParams();
            assertEquals(320, lp.width);
            assertEquals(470, lp.height);
            assertTrue((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
            assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
        }
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void portraitPageInLandscapeSwapsSidesAndSendsReferer() {
        HupActivity activity = start(HupActivity.class);
        int statusBar = IdStatusRequester.getStatusBarHeight(activity);
        assertTrue(statusBar > 0);
        ViewGroup.LayoutParams lp = activity.webView.getLayoutParams();
        // The screen is 470 wide by 320 high, yet the WebView gets 320 by 470 less the status bar
        // height.
        assertEquals(320, lp.width);
        assertEquals(470 - statusBar, lp.height);
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals(URL, web.getLastAdditionalHttpHeaders().get("Referer"));
    }
}
