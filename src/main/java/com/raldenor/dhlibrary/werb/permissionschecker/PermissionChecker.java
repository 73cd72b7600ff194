/*
 * Tracks one set of permissions, the last one given to isLackPermissions, and asks the system for
 * those still missing. The first request always goes to the system. Later ones go there too while
 * Android would still show a rationale; otherwise the settings dialog appears instead. The dialog
 * is built once and reused, and hideDialog lets the caller close it after the user returns from
 * settings.
 */
package com.raldenor.dhlibrary.werb.permissionschecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app lacks. Once the system no longer asks, a dialog sends the user
 * to the app's settings (request code 0, handled in RaldeNorSDK.onActivityResult).
 */
public class PermissionChecker {
    private static final int PERMISSION_REQUEST_CODE = 1;
    public static final int SETTINGS_REQUEST_CODE = 0;

    private final Activity mActivity;
    private String mTitle;
    private String mMessage;
    /**
     * Empty until isLackPermissions runs, so requestPermissions called before that finds nothing
     * missing and returns.
     */
    private String[] mPermissions = new String[0];
    /**
     * Set after the first system request and never reset for this checker.
     */
    private boolean mAsked = false;
    private AlertDialog mDialog;

    public PermissionChecker(Activity activity) {
        mActivity = activity;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public boolean isLackPermissions(String[] permissions) {
        // Storing the array here is what the following requestPermissions works on.
        mPermissions = permissions;
        return !lackingPermissions().isEmpty();
    }

    private List<String> lackingPermissions() {
        List<String> lacking = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                lacking.add(permission);
            }
        }
        return lacking;
    }

    public void requestPermissions() {
        List<String> lacking = lackingPermissions();
        if (lacking.isEmpty()) {
            return;
        }
        // The system prompt is used on the first request, or when any missing permission has a
        // rationale. For example, after a denial with "don't ask again", mAsked is true and no
        // rationale is shown, so the settings dialog appears instead of a request the system would
        // ignore.
        boolean systemWillAsk = !mAsked;
        for (String permission : lacking) {
            systemWillAsk |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        }
        if (systemWillAsk) {
            mAsked = true;
            // Only the missing permissions are requested, with code 1, which differs from the
            // settings code 0.
            ActivityCompat.requestPermissions(mActivity, lacking.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        // Built once, with the title and message current at that moment, so later setTitle or
        // setMessage calls don't change it. It can't be cancelled and has one button, so it stays
        // until that button is pressed or hideDialog runs.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mTitle)
                    .setMessage(mMessage)
                    .setCancelable(false)
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings. The outcome comes
                            // back to the activity's onActivityResult with SETTINGS_REQUEST_CODE.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", mActivity.getPackageName(), null));
                            mActivity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        }
                    })
                    .create();
        }
        mDialog.show();
    }

    public void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
