/*
 * The bridge tests rely on these helpers for shared state and view lookup. reset() must run in
 * setUp before anything touches the bridge singletons, so each test starts with none built. set()
 * and get() reach private fields by reflection. find() searches a dialog's decor view, and
 * loginAs() uses it to fill in the account field.
 */
package com.veltevio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/** Resets the bridge's singletons between tests, finds views and drives the Milu login dialog. */
public class GPTestSupport {

    /**
     * Each static holder is set to null by name, so objects built in earlier tests are dropped.
     */
    public static void reset() {
        set("com.veltevio.sdk.milu.MiluApi", "instance", null);
        set("com.veltevio.sdk.bridge.WdjGPApi", "mSingleton", null);
        set("com.veltevio.sdk.bridge.ActivityLifeCycleHelper", "sCurrentActivity", null);
        set("com.milu.sdk.milusdk.Manager.MaiySDKManager", "sInstance", null);
    }

    /**
     * Static fields only: the null receiver targets the class. Any lookup or access failure
     * becomes an unchecked IllegalStateException, so callers declare nothing.
     */
    public static void set(String className, String name, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(target);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Types the account name into the latest login dialog and presses its login button. */
    public static void loginAs(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root that matches. */
    public static View find(View root, Predicate<View> match) {
        // Depth-first and pre-order: root is tested before its children, and the children in index
        // order, so the first match in that order is returned, or null.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
