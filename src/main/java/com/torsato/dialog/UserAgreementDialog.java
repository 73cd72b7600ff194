/*
 * Shows a consent dialog for the game's agreements, which the player either accepts or rejects.
 * bindParams captures the hosting activity, a completion callback and the agreement config.
 * createContentView builds two text views and the reject and accept buttons. buildContent then
 * fills in the text, turning each 《name》 into a blue link that opens ProtocolWebDialog with that
 * agreement's name and URL. Rejecting records the refusal and offers to quit the process.
 * Accepting notifies TorsaTo and ConfigManager, stores the config's version, closes the dialog and
 * runs the callback. Back presses are ignored, and the size is computed once per class into static
 * fields.
 */
package com.torsato.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsato.TorsaTo;
import com.torsato.config.IdStatusRequester;
import com.torsato.config.ConfigManager;
import com.torsato.config.ResourceIdResolver;
import com.torsato.listener.VoidCallback;
import com.torsato.widget.FancyButton;

import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 用户协议通知
 */
public class UserAgreementDialog extends BaseDialog {

    /**
     * 缩放计算的基准屏幕密度（dpi）
     */
    private static final float BASE_DENSITY_DPI = 720f;
    /**
     * 对话框最大宽度（dp）
     */
    private static final float MAX_WIDTH_DP = 360f;
    /**
     * 对话框最大高度（dp）
     */
    private static final float MAX_HEIGHT_DP = 280f;

    /**
     * 缓存的对话框宽度（px），避免重复计算
     */
    private static int cachedWidth = 0;

    /**
     * 缓存的对话框高度（px），避免重复计算
     */
    private static int cachedHeight = 0;

    /**
     * Comes from the "pdg_activity" parameter. It is used to open the protocol pages, to build the
     * exit confirmation and to finish on exit, while layout work uses the base context.
     */
    private Activity activity;

    /**
     * Optional; run only after acceptance, and skipped when null.
     */
    private VoidCallback listener;
    /**
     * Loaded in bindParams. When it is null, every name and URL below keeps its empty default.
     */
    private JSONObject agreementConfig;

    private TextView messageView;
    private TextView protocolView;
    /**
     * These start as empty strings, and optString returns "" for absent keys, so the text building
     * never concatenates null.
     */
    String privacyPolicyName = "";
    String privacyPolicyUrl = "";

    String userAgreementName = "";
    String userAgreementUrl= "";

    String childAgreementName= "";

    String childAgreementUrl = "";

    String sdkAgreementName = "";

    String sdkAgreementUrl = "";

    public UserAgreementDialog(Activity activity, int style) {
        super(activity, style);
    }

    public UserAgreementDialog(Activity activity) {
        this(activity, ResourceIdResolver.getStyleId(activity, "HuThemeCustomDialog"));
    }


    @Override
    void buildContent() {

        setTitle("用户协议及保护政策须知");
        setTitleTextSize(20F);
        // Together with the disabled outside-tap cancel and the empty onBackPressed, this means
        // the dialog is closed through its two buttons.
        setDismissible(false);
        ///是否允许点击外部能取消Dialog
        setCanceledOutside(false);

        if (agreementConfig != null) {
            privacyPolicyName = agreementConfig.optString("priAgrName");
            privacyPolicyUrl = agreementConfig.optString("priAgrUrl");

            userAgreementName = agreementConfig.optString("userAgrName");
            userAgreementUrl= agreementConfig.optString("userAgrUrl");

            childAgreementName = agreementConfig.optString("childAgrName");
            childAgreementUrl = agreementConfig.optString("childAgrUrl");

            sdkAgreementName = agreementConfig.optString("sdkAgrName");
            sdkAgreementUrl = agreementConfig.optString("sdkAgrUrl");
        }
        String dialogText = "亲爱的玩家，您好：\n";
        messageView.setText(dialogText);

        // Default text naming three agreements; each 《 marks a link, and the index arithmetic
        // below depends on the 《 marks appearing in exactly this order.
        dialogText = "感谢您使用本游戏，在开始游戏之前，需要您阅读并同意"+"《"+userAgreementName+
                "》,"+"《"+privacyPolicyName+"》"+"及"+"《"+childAgreementName+"》。我们将严格按照您同意的各项条款使用您的个人信息，以便为您提供更好的服务。\n";
        // The SDK agreement is added only when both its name and its URL are non-empty; the same
        // check later decides where the child agreement sits and whether an SDK link is made.
        if(!TextUtils.isEmpty(sdkAgreementName)&&!TextUtils.isEmpty(sdkAgreementUrl)){
            dialogText = "感谢您使用本游戏，在开始游戏之前，需要您阅读并同意"+"《"+userAgreementName+
                    "》,"+"《"+privacyPolicyName+"》"+","+"《"+childAgreementName+"》"+"及"+"《"+sdkAgreementName+
                    "》。我们将严格按照您同意的各项条款使用您的个人信息，以便为您提供更好的服务。\n";
        }
        SpannableStringBuilder style = new SpannableStringBuilder();

        style.append(dialogText);

        ClickableSpan spanUserAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DialogRouter.show(activity, ProtocolWebDialog.class,
                        DialogRouter.params().put("key_show_back", true)
                                .put("key_show_close", false)
                                .put("protocol_title", userAgreementName)
                                .put("protocol_url", userAgreementUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线 默认true 有下划线
            }
        };
        // The click span runs from just after the first 《 through the closing 》. Example: with 《
        // at index 30 and a 4-character name, it covers [31, 36). The color span added after it
        // starts at 30, so both brackets are blue too. A name containing 《 would shift every later
        // index.
        style.setSpan(spanUserAgreement, dialogText.indexOf("《") + 1, dialogText.indexOf("《") + userAgreementName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        protocolView.setText(style);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#1990FF"));
        style.setSpan(foregroundColorSpan, dialogText.indexOf("《"), dialogText.indexOf("《") + userAgreementName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(style);

        ClickableSpan spanPrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DialogRouter.show(activity, ProtocolWebDialog.class,
                        DialogRouter.params().put("key_show_back", true)
                                .put("key_show_close", false)
                                .put("protocol_title", privacyPolicyName)
                                .put("protocol_url", privacyPolicyUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线 默认true 有下划线
            }
        };

        // Finds the second 《 by searching from one past the first, then applies the same
        // name-length-plus-2 end, so the span covers the privacy name and its closing 》.
        int privacyStart = dialogText.indexOf("《", dialogText.indexOf("《") + 1) + 1;
        int privacyEnd = dialogText.indexOf("《", dialogText.indexOf("《") + 1) + privacyPolicyName.length() + 2;
        style.setSpan(spanPrivacyPolicy, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(style);
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#1990FF"));
        style.setSpan(privacyColorSpan, privacyStart - 1, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(style);
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());//要让点击事件生效必须要设置
        // A transparent highlight stops a tapped link from painting a selection background.
        protocolView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        // Without the SDK agreement, the child agreement owns the last 《. start + length + 1 gives
        // the same coverage of name plus 》 as the earlier spans.
        int childrenStart = dialogText.lastIndexOf("《") + 1;
        int childrenEnd = childrenStart + childAgreementName.length() + 1;
        // With the SDK agreement, the last 《 belongs to it, so the child agreement is found as the
        // next 《 after the privacy one. privacyStart is recomputed to the same value as above.
        if(!TextUtils.isEmpty(sdkAgreementName)&&!TextUtils.isEmpty(sdkAgreementUrl)){
            privacyStart = dialogText.indexOf("《", dialogText.indexOf("《") + 1) + 1;
            childrenStart = dialogText.indexOf("《", privacyStart) + 1;
            childrenEnd = childrenStart + childAgreementName.length() + 1;
        }

        ClickableSpan spanChildrenPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DialogRouter.show(activity, ProtocolWebDialog.class,
                        DialogRouter.params().put("key_show_back", true)
                                .put("key_show_close", false)
                                .put("protocol_title", childAgreementName)
                                .put("protocol_url", childAgreementUrl));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //去掉下划线 默认true 有下划线
            }
        };
        // The click span skips the opening 《, and the color span starts one character earlier so
        // the bracket is also blue.
        style.setSpan(spanChildrenPolicy, childrenStart, childrenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(style);
        ForegroundColorSpan childColorSpan = new ForegroundColorSpan(Color.parseColor("#1990FF"));
        style.setSpan(childColorSpan, childrenStart - 1, childrenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(style);
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());//要让点击事件生效必须要设置
        protocolView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));


        if(!TextUtils.isEmpty(sdkAgreementName)&&!TextUtils.isEmpty(sdkAgreementUrl)){
            // In the four-agreement text, the SDK agreement is the last 《, so the child
            // agreement's variables are reused for its range.
            childrenStart = dialogText.lastIndexOf("《") + 1;
            childrenEnd = childrenStart + sdkAgreementName.length() + 1;

            //SDK协议文字也可以跳转到网页显示协议
            ClickableSpan spanSdkAgreement = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    DialogRouter.show(activity, ProtocolWebDialog.class,
                            DialogRouter.params().put("key_show_back", true)
                                    .put("key_show_close", false)
                                    .put("protocol_title", sdkAgreementName)
                                    .put("protocol_url", sdkAgreementUrl));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);  //去掉下划线 默认true 有下划线
                }
            };
            style.setSpan(spanSdkAgreement, childrenStart, childrenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            protocolView.setText(style);
            ForegroundColorSpan sdkPolicy = new ForegroundColorSpan(Color.parseColor("#1990FF"));
            style.setSpan(sdkPolicy, childrenStart - 1, childrenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            protocolView.setText(style);
            protocolView.setMovementMethod(LinkMovementMethod.getInstance());//要让点击事件生效必须要设置
            protocolView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void bindParams(Map<String, Object> params) {
        super.bindParams(params);
        // The activity and callback come from parameters named "pdg_activity" and "spls_listener".
        // The config is fetched from IdStatusRequester instead of the parameters.
        activity = (Activity) getParam("pdg_activity");
        listener = (VoidCallback) getParam("spls_listener");
        agreementConfig = IdStatusRequester.getAgreementConfig(context);
    }

    @Override
    int getGravity() {
        return 0;
    }

    @Override
    protected View createContentView() {
        LinearLayout containerLayout = new LinearLayout(context);
        // Horizontal and bottom padding are in dp, while the button row's 50-pixel top padding
        // below is in raw pixels.
        containerLayout.setPadding(dpToPx(16), 0, dpToPx(16), dpToPx(8));
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        //设置颜色
        messageView.setTextColor(Color.parseColor("#393D40"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        containerLayout.addView(messageView);

        protocolView = new TextView(context);
        //设置颜色
        protocolView.setTextColor(Color.parseColor("#393D40"));
        protocolView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        containerLayout.addView(protocolView);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0,50,0,0);

        FancyButton exitBtn = new FancyButton(context);
        exitBtn.setText("拒绝");
        // Both buttons have weight 1 and zero width, so they share the row equally. The 60-pixel
        // right margin on the reject button separates the two.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(0, 0, 60, 0);
        exitBtn.setLayoutParams(lp);
        exitBtn.setPadding(20, 20, 20, 20);
        exitBtn.setRadius(50);
        exitBtn.setBorderWidth(1);
        exitBtn.setBorderColor(Color.parseColor("#FC6475"));
        exitBtn.setBackgroundColor(Color.parseColor("#00000000"));
        exitBtn.setFocusBackgroundColor(Color.parseColor("#99a5a5a5"));
        exitBtn.setTextColor(Color.parseColor("#FC6475"));
        exitBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refusal is recorded as soon as reject is tapped, even if the player then
                // picks "继续阅读" to return to the agreement.
                IdStatusRequester.setAgreed(context, false);
                // The positive button has no listener, so it only closes the alert and leaves this
                // dialog open.
                new AlertDialog.Builder(activity).setTitle("提示").setMessage("若拒绝相关协议，将会退出游戏。")
                        .setCancelable(true)
                        .setPositiveButton("继续阅读", null)
                        .setNeutralButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity is finished first, then System.exit(0) terminates
                                // the whole process.
                                activity.finish();
                                System.exit(0);
                            }
                        }).show();
            }
        });
        layout.addView(exitBtn);

        FancyButton agreeBtn = new FancyButton(context);
        agreeBtn.setText("同意");
        agreeBtn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        agreeBtn.setPadding(20, 20, 20, 20);
        agreeBtn.setRadius(50);
        agreeBtn.setBorderWidth(1);
        agreeBtn.setBorderColor(Color.parseColor("#FC6475"));
        agreeBtn.setBackgroundColor(Color.parseColor("#FC6475"));
        agreeBtn.setFocusBackgroundColor(Color.parseColor("#EA4E65"));
        agreeBtn.setTextColor(Color.parseColor("#FFFFFF"));
        agreeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户同意协议
                TorsaTo.getInstance().callExtendApi(context, 16);
                ConfigManager.getInstance().onAgreementAccepted(context);

                // The config is read again at tap time. Its "version" value, or "" when the key is
                // absent, is saved as the agreed version; nothing is saved if the config is null.
                JSONObject jsonObject = IdStatusRequester.getAgreementConfig(activity);
                if (jsonObject != null) {
                    IdStatusRequester.saveAgreedVersion(activity, jsonObject.optString("version", ""));
                }

                // The dialog is dismissed before the callback runs, so the listener continues the
                // flow after consent is closed.
                DialogRouter.dismissCurrent(context);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        layout.addView(agreeBtn);
        containerLayout.addView(layout);
        return containerLayout;
    }

    /**
     * 获取对话框宽度（像素）
     * 根据屏幕密度计算对话框大小，结果会被缓存
     */
    @Override
    public int getDialogWidth() {
        // This cache is static to this class and separate from ProtocolWebDialog's. Once positive
        // it is never recomputed, even if later instances see different display metrics.
        if (cachedWidth <= 0) {

            float scaleFactor = BASE_DENSITY_DPI / displayMetrics.densityDpi;

            // 缩放比例最大为1.0
            scaleFactor = Math.min(scaleFactor, 1.0f);

            int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            // Example: at 800 dpi the factor is 720/800 = 0.9. A 1440-pixel short side then scales
            // to 1296, and the width becomes min(1166, dpToPx(360)).
            float calculatedWidth = shortSide * scaleFactor;

            cachedWidth = Math.min((int) (calculatedWidth * 0.9), dpToPx(MAX_WIDTH_DP));

            // Caps the result at the screen's short side as a final bound.
            if (cachedWidth > shortSide) {
                cachedWidth = shortSide;
            }
        }
        return cachedWidth;
    }

    /**
     * 获取对话框高度（像素）
     * 根据屏幕密度计算对话框大小，结果会被缓存
     */
    @Override
    public int getDialogHeight() {
        if (cachedHeight <= 0) {


            float scaleFactor = BASE_DENSITY_DPI / displayMetrics.densityDpi;

            // 缩放比例最大为1.0
            scaleFactor = Math.min(scaleFactor, 1.0f);

            int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            float calculatedWidth = shortSide * scaleFactor;

            // With the same numbers, 0.8 × 1296 = 1036.8 truncates to 1036, so the height is
            // min(1036, dpToPx(280)).
            cachedHeight = Math.min((int) (calculatedWidth * 0.8), dpToPx(MAX_HEIGHT_DP));

            // 限制不超过屏幕短边
            if (cachedHeight > shortSide) {
                // The height is capped at the short side, matching the width.
                cachedHeight = shortSide;
            }
        }
        return cachedHeight;
    }
}
