/*
 * Shows a modal dialog where the user types an activation code. The confirm button sends the code
 * through ActiveCodeManager together with the UserInfo passed in via setParams. The result is
 * forwarded to either the login or the switch-account listener held by TorsaTo, according to
 * callbackType, so setParams has to run before the button is pressed. The dialog sizes itself from
 * the shortest screen side and caches that size in static fields. Its logout path asks for
 * confirmation, then dismisses every routed dialog and logs out.
 */
package com.torsato.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torsato.TorsaTo;
import com.torsato.bean.UserInfo;
import com.torsato.config.ConfigManager;
import com.torsato.config.ResourceIdResolver;
import com.torsato.error.ErrorUtils;
import com.torsato.http.ActiveCodeManager;
import com.torsato.listener.ILoginListener;
import com.torsato.widget.FancyButton;

import java.util.Map;

/**
 * Desc 激活码输入对话框
 *
 */
public class ActiveCodeDialog extends BaseDialog {

    private EditText activeCodeInput;


    /**
     * Read from the key_content param and handed to activate along with the typed code.
     */
    private UserInfo userInfo = null;

    // 0：登录回调，1：切换账号回调
    private int callbackType = 0;


    /**
     * Divided by the device densityDpi to get a shrink factor capped at 1, so only screens above
     * 720 dpi get a reduced proportional size.
     */
    private static final float BASE_DENSITY_DPI = 720f;

    // 最大尺寸限制 (dp)
    private static final float MAX_WIDTH_DP = 400f;
    private static final float MAX_HEIGHT_DP = 650f;

    // 缓存屏幕相关信息
    private static int cachedWidth;
    /**
     * Both caches are static, so the first computed size is shared by every later instance in the
     * process; 0 means not yet computed.
     */
    private static int cachedHeight;

    public ActiveCodeDialog(Activity context, int theme) {
        super(context, theme);
    }

    public ActiveCodeDialog(Activity context) {
        // The dialog style is resolved by name at runtime.
        this(context, ResourceIdResolver.getStyleId(context, "HuThemeCustomDialog"));
    }


    /**
     * 初始化视图控件
     */
    @Override
    void initViews() {
        // Views are looked up by resource name; any lookup or listener setup failure is logged
        // through ErrorUtils instead of propagating.
        try {
            setTitle("激活码输入");
            activeCodeInput = findViewById(ResourceIdResolver.getViewId(context, "hu_edt_active"));
            confirmButton = findViewById(ResourceIdResolver.getViewId(context, "hu_btn_confirm"));
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                submitActiveCode();

                }
            });
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }
    private FancyButton confirmButton;

    public static int dpToPx(Context context, int dp) {
        // Uses the display density, e.g. 16 dp at density 2.0 gives 32 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return dipToPxScaled(dp, scale);
    }

    static public int dipToPxScaled(float dp, float scale) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 10 dp
        // at 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 展示对话框
     */
    @Override
    public void show() {
        super.show();
    }


    /**
     * 获取对话框的 layoutId
     *
     * @return layoutId
     */
    @Override
    int getLayoutId() {
        // The layout is resolved by name through ResourceIdResolver rather than a compiled id.
        return ResourceIdResolver.getLayoutId(context, "hu_dialog_active");
    }


    /**
     * 显示退出账号对话框，
     */
    @Override
    protected void showLogoutDialog() {
        // Cancelling only closes this confirmation dialog and leaves the activation dialog open.
        try {
            CustomDialog customDialog = new CustomDialog(context).setTitleText("").setMessage("确定退出该账号的激活码吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Every dialog DialogRouter tracks for this context is closed before logout,
                    // which uses the activity held by ConfigManager rather than this dialog's
                    // context.
                    DialogRouter.dismissAll(context);
                    TorsaTo.getInstance().logout(ConfigManager.getInstance().getActivity());
                }
            });
            customDialog.show();
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }
    }

    @Override
    public void setParams(Map<String, Object> params) {
        super.setParams(params);
        userInfo = getParam("key_content", null);
        // key_callback is cast to Integer and unboxed, choosing which listener later receives the
        // activation result.
        callbackType = (Integer) getParam("key_callback", null);
    }

    /**
     * 重写 onBackPressed 去掉按键返回操作的执行
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDialogDismiss() {
        super.onDialogDismiss();
    }



    /**
     * 提交激活码
     */
    private void submitActiveCode() {

        String activeCode = activeCodeInput.getText().toString();
        // An empty code is rejected locally with a toast and no request is made; whitespace-only
        // input is not treated as empty.
        if (TextUtils.isEmpty(activeCode)) {
            Toast.makeText(context, "请输入激活码！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each callback first clears the login-in-progress flag, then forwards to the login
        // listener when callbackType is 0 or the switch-account listener when it is 1; any other
        // value, or an unset listener, forwards nothing.
        ActiveCodeManager.getInstance().activate(context, activeCode, new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                ConfigManager.getInstance().setLoginInProgress(false);
                if (callbackType == 0
                        && TorsaTo.getInstance().getLoginListener() != null) {
                    TorsaTo.getInstance().getLoginListener().onSuccess(userInfo);
                } else if (callbackType == 1
                        && TorsaTo.getInstance().getSwitchAccountListener() != null) {
                    TorsaTo.getInstance().getSwitchAccountListener().onSuccess(userInfo);
                }

                // Only success closes the dialog; failure and cancel leave it open.
                closeDialog();


            }

            @Override
            public void onFailed(String msg) {
                ConfigManager.getInstance().setLoginInProgress(false);
                if (callbackType == 0
                        && TorsaTo.getInstance().getLoginListener() != null) {
                    TorsaTo.getInstance().getLoginListener().onFailed(msg);
                } else if (callbackType == 1
                        && TorsaTo.getInstance().getSwitchAccountListener() != null) {
                    TorsaTo.getInstance().getSwitchAccountListener().onFailed(msg);
                }

            }

            @Override
            public void onCancel() {
                ConfigManager.getInstance().setLoginInProgress(false);
                if (callbackType == 0
                        && TorsaTo.getInstance().getLoginListener() != null) {
                    TorsaTo.getInstance().getLoginListener().onCancel();
                } else if (callbackType == 1
                        && TorsaTo.getInstance().getSwitchAccountListener() != null) {
                    TorsaTo.getInstance().getSwitchAccountListener().onCancel();
                }


            }
        },userInfo);

    }



    @Override
    public int getDialogWidth() {
        if (cachedWidth > 0) return cachedWidth;
        // 720 over densityDpi exceeds 1 on any screen below 720 dpi, and the cap keeps those at
        // full size; at 960 dpi the factor is 0.75, shrinking a 1440 px side to 1080.
        float scale = BASE_DENSITY_DPI / displayMetrics.densityDpi;
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float baseWidth = minSide * scale;

        // 取比例结果和最大值的最小值
        int maxWidth = dipToPx(MAX_WIDTH_DP);
        // Example at factor 1.0 with a 1080 px shortest side: 1080 × 0.9 = 972 px, used unless the
        // 400 dp limit converts to fewer pixels.
        cachedWidth = Math.min((int) (baseWidth * 0.9), maxWidth);
        if (cachedWidth > minSide) cachedWidth = minSide;  // 不要超过最短边

        return cachedWidth;
    }


    @Override
    public int getDialogHeight() {
        // Height is also derived from the shortest side, not the screen height.
        if (cachedHeight > 0) return cachedHeight;
        float scale = BASE_DENSITY_DPI / displayMetrics.densityDpi;
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float baseWidth = minSide * scale;

        // 取比例结果和最大值的最小值
        int maxHeight = dipToPx(MAX_HEIGHT_DP);
        // With 0.65 instead of 0.9, a 1080 px shortest side at factor 1.0 gives 702 px, unless the
        // 650 dp limit converts to fewer pixels.
        cachedHeight = Math.min((int) (baseWidth * 0.65), maxHeight);
        if (cachedHeight > minSide) cachedHeight = minSide;  // 不要超过最短边

        return cachedHeight;
    }
}
