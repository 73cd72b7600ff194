/*
 * Base dialog that builds, in onCreate, a white rounded vertical panel with a title bar and a
 * content area. The title bar holds back, title and close controls, and the content area fills the
 * rest of the height. Content comes from inflating getLayoutId() and then calling initViews(), or,
 * when that id is 0, from createContentView() and then buildContent(). Params must be bound before
 * the first show, because the title bar reads the show-back and show-close flags only once, in
 * onCreate; DialogRouter binds them. Every dismissal removes the dialog from its Activity's stack
 * in DialogRouter, and the back button steps back through that stack.
 */
package com.torsato.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsato.config.SdkConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 对话框基类：标题栏（返回、标题、关闭）加内容区。
 * 内容来自 getLayoutId() + initViews()，或 createContentView() + buildContent()。
 */
public class BaseDialog extends Dialog {

    /**
     * The owning Activity, which also keys the DialogRouter stack this dialog belongs to.
     */
    protected Activity context;
    protected DisplayMetrics displayMetrics;

    /**
     * Starts empty so getParam works before params are bound. setParams replaces the whole map
     * rather than merging into it.
     */
    private Map<String, Object> params = new HashMap<>();
    private TextView titleView;
    /**
     * Kept so that a title set before onCreate still appears; titleView stays null until the title
     * bar is built.
     */
    private String title = "";
    private float titleTextSize = 18F;

    public BaseDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // 8 dp, which is 24 px at density 3.
        background.setCornerRadius(dpToPx(8));
        root.setBackground(background);
        root.addView(createTitleBar());

        int layoutId = getLayoutId();
        // A non-zero layout id is inflated against root to get its layout params, but is not
        // attached; root.addView below attaches it.
        View content = layoutId != 0
                ? LayoutInflater.from(context).inflate(layoutId, root, false)
                : createContentView();
        // createContentView may return null, which leaves a dialog with only its title bar.
        if (content != null) {
            // Height 0 with weight 1 lets the content take all the height left under the title
            // bar.
            root.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(root);
        // The window size is applied after the content is set; both size getters default to
        // WRAP_CONTENT.
        getWindow().setLayout(getDialogWidth(), getDialogHeight());
        getWindow().setGravity(getGravity());
        // A dialog holds a single dismiss listener, so any listener set before onCreate is
        // replaced here.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });

        // These run after the content is attached and the window is sized, so subclasses can find
        // their views.
        if (layoutId != 0) {
            initViews();
        } else {
            buildContent();
        }
    }

    private View createTitleBar() {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        Button backButton = new Button(context);
        backButton.setText("返回");
        // INVISIBLE keeps the button's width, so the title stays centred between the two buttons.
        // A missing flag counts as false.
        backButton.setVisibility(getParam(SdkConstants.KEY_SHOW_BACK, false) ? View.VISIBLE : View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops and dismisses the top of this Activity's stack, which is taken to be this
                // dialog, then shows the dialog beneath it again.
                DialogRouter.dismissCurrent(context);
                DialogRouter.showPrevious(context);
            }
        });
        bar.addView(backButton);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.parseColor("#393D40"));
        titleView.setTextSize(titleTextSize);
        titleView.setText(title);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button closeButton = new Button(context);
        closeButton.setText("关闭");
        closeButton.setVisibility(getParam(SdkConstants.KEY_SHOW_CLOSE, false) ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overridable; by default this only closes the dialog.
                showLogoutDialog();
            }
        });
        bar.addView(closeButton);
        return bar;
    }

    /**
     * Returning 0 means no layout resource, which selects createContentView instead.
     */
    int getLayoutId() {
        return 0;
    }

    void initViews() {
    }

    protected View createContentView() {
        return null;
    }

    void buildContent() {
    }

    int getGravity() {
        return Gravity.CENTER;
    }

    public int getDialogWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 关闭按钮的操作，默认关闭对话框
     */
    protected void showLogoutDialog() {
        closeDialog();
    }

    /**
     * Keeps the given map itself. It must not be null, because getParam reads it directly.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void bindParams(Map<String, Object> params) {
        setParams(params);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String key, T defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : (T) value;
    }

    /**
     * Works before or after onCreate: the text is stored, and once the view exists it is shown at
     * once.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleTextSize(float size) {
        this.titleTextSize = size;
        if (titleView != null) {
            titleView.setTextSize(size);
        }
    }

    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    public void setCanceledOutside(boolean canceledOutside) {
        setCanceledOnTouchOutside(canceledOutside);
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * 对话框关闭后移出所在 Activity 的对话框栈
     */
    public void onDialogDismiss() {
        // This also runs after dismissCurrent has already popped this dialog; the remove then
        // finds nothing and changes nothing.
        DialogRouter.remove(context, this);
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.75 is 13.75,
        // which becomes 14 rather than 13.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public int dipToPx(float dip) {
        return dpToPx(dip);
    }
}
