/*
 * Unit checks for the config helpers: the config parser reached through reflection, typed
 * preferences, AES round trips, resource IDs looked up by name, and permission checks. Parsed
 * values are read back through the AppInfo and ConfigManager singletons, which setUp resets so no
 * value leaks between tests.
 */
package com.torsato.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.ixbevex.hero.R;
import com.torsato.TestSupport;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigToolsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * parseXml is private and static, so it is called by reflection on a null target; anything it
     * throws arrives wrapped in InvocationTargetException.
     */
    private static void parse(String content) throws Exception {
        Method parseXml = ConfigLoader.class.getDeclaredMethod("parseXml", String.class);
        parseXml.setAccessible(true);
        parseXml.invoke(null, content);
    }

    @Test
    public void plainConfigGivesStringsPastItsArrays() throws Exception {
        // The string after the array still lands, so the array's items do not end the scan, and
        // logPrefix is then visible through ConfigManager.
        parse("<resources><string name=\"appId\">7</string>"
                + "<string-array name=\"hosts\"><item>a</item><item>b</item></string-array>"
                + "<string name=\"logPrefix\">p</string></resources>");
        assertEquals("7", AppInfo.getInstance().getAppId());
        assertEquals("p", ConfigManager.getInstance().getLogPrefix());
    }

    @Test
    public void hiddenConfigDecodesNothing() throws Exception {
        // Neither an encoded input nor a non-base64 input sets appId, and the bad input does not
        // throw.
        parse("PHN0cmluZyBuYW1lPSJhcHBJZCI+Nzwvc3RyaW5nPg==");
        parse("not base64 at all");
        assertNull(AppInfo.getInstance().getAppId());
    }

    @Test
    public void preferencesKeepEachType() throws Exception {
        // One value of each stored type, each read back with a default of the same type.
        Object[] values = {"v", 3, true, 1.5f, 9L};
        for (int i = 0; i < values.length; i++) {
            PreferenceStore.putPreference(app, "k" + i, values[i]);
        }
        Object[] defaults = {"", 0, false, 0f, 0L};
        for (int i = 0; i < values.length; i++) {
            final int n = i;
            // Polled with await, so a write that lands on a later main-looper turn still passes.
            TestSupport.await(() -> values[n].equals(PreferenceStore.getPreference(app, "k" + n, defaults[n])));
        }
    }

    @Test
    public void aesRoundTrip() {
        // A 32-character key, with text that mixes CJK and ASCII so the round trip covers
        // multi-byte UTF-8.
        String key = "0123456789abcdef0123456789abcdef";
        String text = "激活码 abc 123";
        String sealed = AesUtils.encryptToString(text, key);
        assertNotEquals(text, sealed);
        // decryptString returns bytes, which are decoded here as UTF-8.
        assertEquals(text, new String(AesUtils.decryptString(sealed, key), StandardCharsets.UTF_8));
    }

    @Test
    public void resourcesFoundByName() {
        assertEquals(R.layout.hu_dialog_active, ResourceIdResolver.getLayoutId(app, "hu_dialog_active"));
        assertEquals(R.string.app_name, ResourceIdResolver.getStringId(app, "app_name"));
        assertEquals(R.style.HuThemeCustomDialog, ResourceIdResolver.getStyleId(app, "HuThemeCustomDialog"));
        // An unknown name gives 0, not an exception.
        assertEquals(0, ResourceIdResolver.getLayoutId(app, "no_such_layout"));
        // the app declares no styleable: the lookup answers null, or 0 for an index
        assertNull(ResourceIdResolver.getStyleableArray(app, "HuThemeCustomDialog"));
        assertEquals(0, ResourceIdResolver.getStyleableInt(app, "HuThemeCustomDialog"));
    }

    @Test
    public void permissionGrantedOrDenied() {
        // In this test setup READ_PHONE_STATE is granted and CAMERA is not.
        assertTrue(PermissionUtils.hasPermission(app, Manifest.permission.READ_PHONE_STATE));
        assertFalse(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
    }
}
