/*
 * Thin wrapper over AlertDialog.Builder for a title, a message and negative and positive buttons,
 * set by chained calls and then shown. It does not extend BaseDialog and is not tracked by
 * DialogRouter.
 */
package com.torsato.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 标题、提示内容和取消/确定两个按钮的提示框。
 */
public class CustomDialog {

    private final AlertDialog.Builder builder;

    public CustomDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public CustomDialog setTitleText(String title) {
        // A null or empty title is skipped, so the alert has no title area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return this;
    }

    public CustomDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public void show() {
        // Each call creates and shows a new AlertDialog from the builder, so calling show twice
        // shows two dialogs.
        builder.show();
    }
}
