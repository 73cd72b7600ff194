/*
 * show builds the whole dialog in code: a rounded panel holding a centered message above a row of
 * equal-width buttons, then shows it and returns the Dialog so the caller can keep a handle on it.
 * It cannot be cancelled by back or an outside touch, so a button is the only way to close it.
 * Each button gets a pressed/normal StateListDrawable of rounded CommonDrawables, and its click
 * wrapper dismisses the dialog before the listener from CommonDialogData runs.
 */
package com.veltevio.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevio.sdk.util.DisplayUtil;

/**
 * A plain message dialog built in code, drawn with CommonDrawable backgrounds. A button click
 * closes it and then runs the button's listener.
 */
public class CommonDialog {
    private static final int COLOR_PANEL = Color.WHITE;
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_POSITIVE = Color.parseColor("#FF8A00");
    private static final int COLOR_POSITIVE_PRESSED = Color.parseColor("#CC6E00");
    private static final int COLOR_NEGATIVE = Color.parseColor("#EEEEEE");
    private static final int COLOR_NEGATIVE_PRESSED = Color.parseColor("#CCCCCC");

    public Dialog show(Activity activity, CommonDialogData data) {
        final Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        // All sizes are given in dp and converted, so the 20dp padding and the 8dp and 4dp radii
        // scale with screen density.
        int padding = DisplayUtil.dip2px(activity, 20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackground(new CommonDrawable(activity).setColor(COLOR_PANEL)
                .setRadius(DisplayUtil.dip2px(activity, 8)));

        TextView content = new TextView(activity);
        content.setText(data.content);
        content.setTextColor(COLOR_TEXT);
        content.setTextSize(16);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, 0, 0, padding);
        root.addView(content);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // With isSingleBtn only the positive button is added; otherwise the negative one is added
        // first, so it comes before the positive one in the row.
        if (!data.isSingleBtn) {
            buttons.addView(button(activity, dialog, data.negativeBtnString, COLOR_NEGATIVE,
                    COLOR_NEGATIVE_PRESSED, COLOR_TEXT, data.negativeBtnListener));
        }
        buttons.addView(button(activity, dialog, data.positiveBtnString, COLOR_POSITIVE,
                COLOR_POSITIVE_PRESSED, Color.WHITE, data.positiveBtnListener));
        root.addView(buttons);

        dialog.setContentView(root);
        // A transparent window background lets the panel's rounded corners show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        return dialog;
    }

    private Button button(Activity activity, final Dialog dialog, String text, int color,
                          int pressedColor, int textColor, final View.OnClickListener listener) {
        int radius = DisplayUtil.dip2px(activity, 4);
        StateListDrawable background = new StateListDrawable();
        // The pressed entry goes first because the empty state set matches every state and would
        // otherwise always be chosen.
        background.addState(new int[]{android.R.attr.state_pressed},
                new CommonDrawable(activity).setColor(pressedColor).setRadius(radius));
        background.addState(new int[]{},
                new CommonDrawable(activity).setColor(color).setRadius(radius));

        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(textColor);
        button.setBackground(background);
        // Width 0 with weight 1 makes the buttons split the row equally, e.g. two buttons each
        // take half the width minus their 6dp side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int margin = DisplayUtil.dip2px(activity, 6);
        params.setMargins(margin, 0, margin, 0);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, and a null listener only closes the dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return button;
    }
}
