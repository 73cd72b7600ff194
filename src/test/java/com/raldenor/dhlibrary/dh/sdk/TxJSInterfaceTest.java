/*
 * Tests the TxJSInterface object that the SDK registers as txApp on the X5 view's inner WebView:
 * the device getters, saving a base64 screenshot, and opening a link. setUp starts the SDK, adds
 * the X5 view, waits for the login call, then takes the registered object from the Robolectric
 * shadow, so each test calls the same instance the page would.
 */
package com.raldenor.dhlibrary.dh.sdk;

import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.raldenor.dhlibrary.dh.ShellHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TxJSInterfaceTest {
    /**
     * A small PNG held as base64; the screenshot tests send it back encoded and compare the saved
     * bytes with it.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
            Base64.DEFAULT);
    private ShellHarness h;
    private TxJSInterface page;

    /** The bridge the page sees as txApp once the X5 view is on the stage. */
    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
        h.startSdk();
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_ADD_XWALK_VIEW);
        assertTrue(waitFor(() -> h.calls.contains("login")));
        android.webkit.WebView inner = (android.webkit.WebView) RaldeNorSDK.getInstance().getWebView().getView();
        page = (TxJSInterface) shadowOf(inner).getJavascriptInterface("txApp");
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void deviceGettersGiveTheDeviceInfoAsJsonText() {
        // String getters return their value wrapped in JSON quotes, while os_sdk and session
        // return bare numbers.
        assertEquals("\"android\"", page.os());
        assertEquals("\"" + Build.MODEL + "\"", page.b_model());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), page.os_sdk());
        // pixel is two integers joined by x, an underscore, then two decimal numbers joined by x,
        // all inside quotes.
        assertTrue(page.pixel().matches("\"\\d+x\\d+_[\\d.]+x[\\d.]+\""));
        assertEquals("0", page.session());
    }

    @Test
    public void screenshotIsSavedDecodedUnderSoundRecorder() throws Exception {
        // The data URL prefix is removed and only the last segment of the name is kept, so
        // shots/day1.png is written as SoundRecorder/day1.png.
        page.txSavaGameScreen("shots/day1.png", "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP));
        File saved = new File(Environment.getExternalStorageDirectory(), "SoundRecorder/day1.png");
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void screenshotNameThatClimbsOutIsRefused() {
        String png = Base64.encodeToString(PNG, Base64.NO_WRAP);
        File root = Environment.getExternalStorageDirectory();
        // Neither the bridge nor the SDK method may write a name starting with ../ into the
        // storage root; the bridge's copy ends up as SoundRecorder/evil.png.
        page.txSavaGameScreen("../evil.png", png);
        RaldeNorSDK.getInstance().txSavaGameScreen("../evil2.png", png);
        assertFalse(new File(root, "evil.png").exists());
        assertFalse(new File(root, "evil2.png").exists());
        assertTrue(new File(root, "SoundRecorder/evil.png").exists());
    }

    @Test
    public void linkOpensTheBrowser() {
        // The URL must be started from the activity as an ACTION_VIEW intent with the URL as its
        // data.
        page.txLinkToBrowserURL("https://example.com/news");
        Intent view = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }
}
