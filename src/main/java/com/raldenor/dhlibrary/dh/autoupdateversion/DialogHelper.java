/*
 * Static helpers for alert dialogs and toasts. ShowTip and HideTip share the single tipDialog,
 * which is built against whatever activity RaldeNorSDK currently returns and rebuilt when that
 * activity changes. The update flow drives these tips from its handler.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

public class DialogHelper {
    /**
     * Builds a two-button dialog with the given listeners; a null title is left unset.
     */
    public static void Confirm(Context context, CharSequence title, CharSequence text,
                               CharSequence okButtonText, DialogInterface.OnClickListener okButtonClick,
                               CharSequence cancelButtonText, DialogInterface.OnClickListener cancelButtonClick) {
        AlertDialog.Builder builder = createDialog(context, title, text);
        builder.setPositiveButton(okButtonText, okButtonClick);
        builder.setNegativeButton(cancelButtonText, cancelButtonClick);
        AlertDialog mAlertDialog = builder.create();
        // Taps outside do not close it, so an answer comes through one of the buttons.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    private static AlertDialog.Builder createDialog(Context context, CharSequence title, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        if (null != title)
            builder.setTitle(title);
        return builder;
    }

    /**
     * Overload taking string resource ids for both title and message.
     */
    private static AlertDialog.Builder createDialog(Context context, int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        return builder;
    }

    public static AlertDialog CreateTipDialog(Context context, String msg)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(msg);
        return b.create();
    }

    /**
     * Shared by ShowTip and HideTip; null means no tip is up, and the next ShowTip creates one.
     */
    public static AlertDialog tipDialog;

    public static void ShowTip(String msg)
    {
        // Reuses the dialog only while its owner is still the SDK's current activity; after an
        // activity change it is rebuilt against the new one.
        if(tipDialog == null || tipDialog.getOwnerActivity() != RaldeNorSDK.getInstance().getActivity())
        {
            tipDialog = CreateTipDialog(RaldeNorSDK.getInstance().getActivity(), msg);
            tipDialog.setOwnerActivity(RaldeNorSDK.getInstance().getActivity());
        }
        // The message is set again because a reused dialog still holds the previous text.
        tipDialog.setMessage(msg);
        tipDialog.setCanceledOnTouchOutside(false);

        // A finishing activity can't show a window, so the tip is dropped and cleared instead.
        if (!RaldeNorSDK.getInstance().getActivity().isFinishing()) {
            tipDialog.show();
        } else {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    public static void HideTip()
    {
        // Clearing the field makes the next ShowTip build a fresh dialog.
        if(tipDialog!=null) {
            tipDialog.hide();
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * A long toast centered vertically on the SDK's current activity; it needs no dialog state.
     */
    public static void showTipAuto(String msg)
    {
        Toast toast = Toast.makeText(RaldeNorSDK.getInstance().getActivity(), msg, Toast.LENGTH_LONG);
        //设置toast位置
        toast.setGravity(Gravity.CENTER_VERTICAL, 0 , 0);
        toast.show();
    }
}
