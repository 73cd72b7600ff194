/*
 * Tests PermissionActivity, which takes a LinkedHashMap from permissions to labels and reports the
 * granted and denied names through one callback. Each test starts the activity from the
 * application through actionStart. It then plays the system's and the dialogs' answers through
 * Robolectric shadows. Wherever the effect of a dialog button is checked, the main looper must be
 * idled first.
 */
package com.veltevio.sdk.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * Each callback adds one entry holding the granted names and then the denied names, so the
     * list's size counts the reports.
     */
    private final List<String[][]> results = new ArrayList<>();
    private Application app;
    private ActivityController<PermissionActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private PermissionActivity start(String explain) {
        // Insertion order puts the microphone before the phone permission, and the array
        // assertions depend on that order.
        LinkedHashMap<String, String> asked = new LinkedHashMap<>();
        asked.put(MIC, "麦克风");
        asked.put(PHONE, "电话");
        PermissionActivity.actionStart(app, new PermissionRequestData(asked, explain),
                (granted, denied) -> results.add(new String[][]{granted, denied}));
        // The activity is built from the intent that actionStart sent, so it receives the request
        // data the way a real launch would.
        controller = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void allGrantedReportsTheWholeListAtOnce() {
        // With both permissions granted no system request is needed, and the full list is reported
        // at once with an empty denied array.
        shadowOf(app).grantPermissions(MIC, PHONE);
        PermissionActivity activity = start(null);
        assertArrayEquals(new String[]{MIC, PHONE}, results.get(0)[0]);
        assertEquals(0, results.get(0)[1].length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionIsNamedInADialogThenReported() {
        shadowOf(app).grantPermissions(MIC);
        // Only the phone permission is missing, so the activity requests just that one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        PermissionActivity activity = start(null);
        assertArrayEquals(new String[]{PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The test passes request code 100 itself. A denial opens a dialog that names the map's
        // label for the phone permission, and nothing is reported yet.
        activity.onRequestPermissionsResult(100, new String[]{PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您禁止了电话这些权限，可能会影响游戏体验哦", message(dialog));
        assertTrue(results.isEmpty());
        // The neutral button closes the dialog. The report arrives only after the main looper is
        // idled, with the microphone granted and the phone denied.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{MIC}, results.get(0)[0]);
        assertArrayEquals(new String[]{PHONE}, results.get(0)[1]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void explanationComesBeforeTheSystemRequest() {
        // Nothing is granted here, so with an explanation the dialog shows that text first and no
        // system request exists until the positive button asks for both permissions.
        PermissionActivity activity = start("录音需要麦克风权限");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("录音需要麦克风权限", message(dialog));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{MIC, PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recreatedAndNewerRequestsStillReport() {
        start("x");
        // After recreation, the new activity's dialog must still report through the original
        // callback when its negative button is clicked.
        controller.recreate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PermissionActivity> first = controller;
        // A second request starts while the first activity is alive. Destroying the older activity
        // must neither lose nor duplicate the newer report, which gives two results in all.
        start("x");
        first.destroy();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
    }
}
