/*
 * A transparent Activity that requests runtime permissions for a caller and reports the outcome
 * through a static callback. actionStart stores the callback and passes a PermissionRequestData
 * through the Intent. onCreate drops permissions that are already granted, optionally shows an
 * explanation dialog, then asks the system for the rest. onRequestPermissionsResult offers the app
 * settings screen when a remaining permission can no longer be prompted for. invokeCallBack
 * reports granted and denied arrays, first showing a dialog that names denied permissions which
 * have a display name. Every path that reports a result also finishes the activity.
 */
package com.veltevio.sdk.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.Set;

/**
 * 用于获取权限的代理Activity
 *
 */

public class PermissionActivity extends Activity {

    private static final String TAG = "PermissionActivity";

    /**
     * The two request codes tell a system permission result apart from the return from the app
     * settings screen.
     */
    private static final int CODE_REQUEST_PERMISSION = 100;
    private static final int CODE_REQUESET_APP_SETTINGS = 200;

    private static final String KEY_INTENT_PERMISSION_DATA = "KEY_INTENT_PERMISSION_DATA";
    /**
     * Read from the Intent. Its map is keyed by permission name with display names as values.
     * onCreate removes granted entries, so afterwards it holds only the permissions still pending.
     */
    private PermissionRequestData mPermissionData;
    /**
     * The full requested list, captured before removals, so the granted side of the result also
     * covers permissions that were granted before this activity started.
     */
    private String[] mRequested;

    /**
     * The callback is kept static because it cannot travel in the Intent. actionStart sets it and
     * onDestroy of a finishing activity clears it, unless a newer request has replaced it. A second
     * actionStart before the first finishes replaces it, so only one request is served at a time.
     */
    private static PermissionRequestCallback mCallBack;
    /**
     * Snapshot of the static callback taken when this instance is constructed. onDestroy compares
     * against it to tell whether a newer request has replaced the callback.
     */
    private final PermissionRequestCallback mOwnCallBack = mCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fully transparent content view (alpha 0), so only the dialogs and the system prompt
        // are visible.
        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#00000000"));
        setContentView(view);

        mPermissionData = (PermissionRequestData) getIntent().getSerializableExtra(KEY_INTENT_PERMISSION_DATA);
        // When the extra is missing, for example if the activity was started without actionStart,
        // it finishes without invoking the callback.
        if (mPermissionData == null) {
            Log.i(TAG, "data empty: ");
            finish();
            return;
        }
        // Below API 23 there is no runtime prompt. The first array comes from filtering the
        // requested keys with true, and the denied array is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG, "less 23: ");
            if (mCallBack != null) {
                mCallBack.onResult(
                                PermissionsUtil.filterPermissions(this, mPermissionData.getRequestPermission().keySet().toArray(new String[0]), true),
                                new String[]{}
                        );
            }
            finish();
            return;
        }

        //移除已经获得的权限
        Set<String> keySet = mPermissionData.getRequestPermission().keySet();
        // The keys are copied to an array before removing from the map. Removing while iterating
        // keySet would throw ConcurrentModificationException. The copy also keeps the full
        // original list for the granted lists the callback reports.
        String[] requested = keySet.toArray(new String[0]);
        mRequested = requested;
        for (String key : requested) {
            if (checkSelfPermission(key) == PackageManager.PERMISSION_GRANTED) {
                mPermissionData.getRequestPermission().remove(key);
            }
        }

        // Example: if CAMERA and RECORD_AUDIO are requested and both are already granted, the map
        // becomes empty, so the callback gets both in the first array and an empty second array,
        // with no prompt shown.
        if (mPermissionData.getRequestPermission().size() == 0) {
            Log.i(TAG, "all granted: ");
            if (mCallBack != null) {
                mCallBack.onResult(
                        requested,
                        new String[]{}
                );
            }
            finish();
            return;
        }

        // An empty explanation text skips the dialog and goes straight to the system prompt.
        if (!TextUtils.isEmpty(mPermissionData.getExplainDialogStr())) {
            //需要弹框提示
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(mPermissionData.getExplainDialogStr())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel reports without ever prompting: the granted side is filtered
                            // from the full mRequested list, and the denied side from the
                            // still-pending map entries.
                            if (mCallBack != null) {
                                mCallBack.onResult(
                                        PermissionsUtil.filterPermissions(PermissionActivity.this, mRequested, true),
                                        PermissionsUtil.filterPermissions(PermissionActivity.this,
                                                mPermissionData.getRequestPermission().keySet().toArray(new String[0]), false)
                                );
                            }
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .setPositiveButton("获取权限", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(mPermissionData.getRequestPermission().keySet().toArray(new String[0]));
                        }
                    })
                    .show();
        } else {
            requestPermissions(mPermissionData.getRequestPermission().keySet().toArray(new String[0]));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so the static field does not keep the caller's callback past this activity.
        // A recreated activity still needs it, and a newer request keeps its own.
        if (isFinishing() && mCallBack == mOwnCallBack) {
            mCallBack = null;
        }
    }

    public static void actionStart(Context context, PermissionRequestData data, PermissionRequestCallback callBack) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // The callback is set before startActivity, so the new instance's field initializer
        // snapshots this callback into mOwnCallBack.
        mCallBack = callBack;
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_INTENT_PERMISSION_DATA, data);
        context.startActivity(intent);
    }

    private void invokeCallBack() {

        // The denied list is recomputed from the pending map against the current permission state,
        // so a permission granted meanwhile in the settings screen is no longer reported as
        // denied.
        final String[] denyPermissions = PermissionsUtil.filterPermissions(PermissionActivity.this, mPermissionData.getRequestPermission().keySet().toArray(new String[0]), false);
        Map<String, String> permissionMap = mPermissionData.getRequestPermission();
        StringBuilder stringBuilder = new StringBuilder();
        for (String permission:denyPermissions){
            String displayName = permissionMap.get(permission);
            // Permissions without a display name are still reported as denied but left out of the
            // dialog text. Example: display names A and B are joined with 、 to give "A、B".
            if(TextUtils.isEmpty(displayName)){
                continue;
            }
            if(stringBuilder.length() != 0){
                stringBuilder.append("、");
            }
            stringBuilder.append(displayName);
        }
        // The dialog appears only when at least one denied permission has a display name.
        // Otherwise the result is reported at once.
        if(stringBuilder.length() != 0){
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(String.format("您禁止了%1$s这些权限，可能会影响游戏体验哦",stringBuilder.toString()))
                    .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mCallBack != null) {
                                mCallBack.onResult(
                                        PermissionsUtil.filterPermissions(PermissionActivity.this, mRequested, true),
                                        denyPermissions
                                );
                            }
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }else {
            if (mCallBack != null) {
                mCallBack.onResult(
                        PermissionsUtil.filterPermissions(PermissionActivity.this, mRequested, true),
                        denyPermissions
                );
            }
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions(String[] permissions) {
        // Activity.requestPermissions exists only from API 23, and this runtime check keeps the
        // call off older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, CODE_REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CODE_REQUEST_PERMISSION) {

            // Checks every still-pending permission, not only the ones listed in this result.
            if (somePermissionPermanentlyDenied(mPermissionData.getRequestPermission().keySet().toArray(new String[0]))) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("部分权限被永久禁止，只能通过权限管理应用开启。是否前往权限管理获取权限？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                invokeCallBack();
                            }
                        })
                        .setCancelable(false)
                        .setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system details page. Its return is handled in
                                // onActivityResult under CODE_REQUESET_APP_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, CODE_REQUESET_APP_SETTINGS);
                            }
                        })
                        .show();
            } else {
                invokeCallBack();
            }
        }
    }

    private boolean somePermissionPermanentlyDenied(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String deniedPermission : permissions) {
                // After a request, a permission that is still not granted and for which
                // shouldShowRequestPermissionRationale returns false counts as permanently denied.
                // The first such permission returns true.
                if (!shouldShowRequestPermissionRationale(deniedPermission) &&
                        !PermissionsUtil.checkPermission(this, deniedPermission)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_REQUESET_APP_SETTINGS) {
            // The settings screen's result code is ignored, because invokeCallBack re-reads the
            // actual permission state.
            invokeCallBack();
        }
    }

}
