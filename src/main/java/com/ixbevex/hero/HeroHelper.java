/*
 * Reports game lifecycle and analytics events to RecordSDK and pushes questionnaire display flags
 * into the game page through RaldeNorSDK. Every report method starts from buildMapStr, which
 * combines an event id and title with the four shared static identity fields, then adds its own
 * keys and hands the map to RecordSDK.getInstance().toRecordAction. Those identity fields start as
 * "0", and within this class only serviceState changes one of them, so events sent before callers
 * set them carry the defaults. The two show-or-hide setters store a flag and forward it at once,
 * and the matching tryNotify methods can resend the stored flag later.
 */
package com.ixbevex.hero;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.yingxiong.recordsdk.RecordSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeroHelper {

    /**
     * Shared identity values that buildMapStr copies into each event when the map is built, so a
     * change affects only events built afterwards; "0" marks a value not yet set.
     */
    public static String server_id = "0";
    public static String user_id = "0";
    public static String role_id = "0";
    public static String role_key = "0";
    
    /**
     * Each report method pairs an ID_ constant with the TITLE_ constant of the same suffix. The
     * numbers do not follow call order; for example, 20013 and 20014 sit between 20003 and 20004
     * in the flow.
     */
    public static final String ID_OPEN_GAME = "20001"; //打开游戏
    public static final String ID_UPDATE_GAME = "20002"; //游戏更新
    public static final String ID_SDK_LOGIN = "20003"; //sdk账号登陆
    public static final String ID_GAME_FIRST_PAGE = "20013"; //闪屏后首个游戏页面
    public static final String ID_AFTER_SDKLOGIN_PAGE = "20014"; //账号登陆成后首个页面
    public static final String ID_SERVICE_STATE = "20004"; //区服状态请求
    public static final String ID_WAIT_STATE = "20005"; //排队状态
    public static final String ID_CREATE_ROLE = "20006"; //角色创建
    public static final String ID_ROLE_LOGIN = "20007"; //角色登录
    public static final String ID_USERINFO = "20008"; //用户信息上报
    public static final String ID_INTO_GAME = "20009"; //进入大厅事件
    public static final String ID_AWARD_BUTTON_CLICK = "20010"; //奖励领取点击
    public static final String ID_CREATE_ORDER = "20011"; //创建订单
    public static final String ID_USER_GUIDE = "20012"; //新手引导事件
    public static final String ID_PAGE_DO="20020";     //页面操作事件

    public static final String TITLE_OPEN_GAME = "打开游戏";
    public static final String TITLE_UPDATE_GAME = "游戏更新";
    public static final String TITLE_SDK_LOGIN = "sdk账号登录";
    public static final String TITLE_GAME_FIRST_PAGE = " 闪屏后首个游戏页面打开";
    public static final String TITLE_AFTER_SDKLOGIN_PAGE = "账号登陆成功后首个页面打开";
    public static final String TITLE_SERVICE_STATE = "区服状态请求";
    public static final String TITLE_WAIT_STATE = "排队状态";
    public static final String TITLE_CREATE_ROLE = "角色创建";
    public static final String TITLE_ROLE_LOGIN = "角色登录";
    public static final String TITLE_USERINFO = "用户信息上报";
    public static final String TITLE_INTO_GAME = "进入大厅事件";
    public static final String TITLE_AWARD_BUTTON_CLICK = "奖励领取点击";
    public static final String TITLE_CREATE_ORDER = "创建订单";
    public static final String TITLE_USER_GUIDE = "新手引导事件";
    public static final String TITLE_PAGE_DO = "页面操作";


    /**
     * 是否显示调查问卷
     */
    private static boolean isShowQuestionnaire = false;

    /**
     * 是否显示问卷提醒
     */
    private static boolean isShowQuestionHint = false;

    /**
     * Stores the flag before notifying, so a later tryNotifyGameQuestionnaire call resends the
     * same value.
     */
    public static void showOrHideQuestionnaire(boolean isShowQuestionnaire) {
        HeroHelper.isShowQuestionnaire = isShowQuestionnaire;
        tryNotifyGameQuestionnaire();
    }

    /**
     * Re-sends the stored flag rather than taking one, so it can be called again to push the
     * current state. Sent as SDK_MSG_EXJSCODE with a javascript: URL whose && chain makes it a
     * no-op when txApp.TxGame or the function is absent. The boolean concatenates to its text,
     * giving a call like "showOrHideQuestionnaire(true)".
     */
    public static void tryNotifyGameQuestionnaire() {
        RaldeNorSDK sdk = RaldeNorSDK.getInstance();
        if (isShowQuestionnaire) {
            sdk.sendMessage2SDK(RaldeNorSDK.SDK_MSG_EXJSCODE, "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionnaire && txApp.TxGame.showOrHideQuestionnaire(" + true + ")");
        } else {
            sdk.sendMessage2SDK(RaldeNorSDK.SDK_MSG_EXJSCODE, "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionnaire && txApp.TxGame.showOrHideQuestionnaire(" + false + ")");
        }
    }


    public static void showOrHideQuestionHint(boolean isShowQuestionHint) {
        HeroHelper.isShowQuestionHint = isShowQuestionHint;
        tryNotifyGameQuestionHint();
    }

    /**
     * Same shape as tryNotifyGameQuestionnaire, but it reads isShowQuestionHint and targets
     * txApp.TxGame.showOrHideQuestionHint. The two branches differ only in the literal true or
     * false concatenated into the script.
     */
    public static void tryNotifyGameQuestionHint() {
        RaldeNorSDK sdk = RaldeNorSDK.getInstance();
        if (isShowQuestionHint) {
            sdk.sendMessage2SDK(RaldeNorSDK.SDK_MSG_EXJSCODE, "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionHint && txApp.TxGame.showOrHideQuestionHint(" + true + ")");
        } else {
            sdk.sendMessage2SDK(RaldeNorSDK.SDK_MSG_EXJSCODE, "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionHint && txApp.TxGame.showOrHideQuestionHint(" + false + ")");
        }
    }

    /**
     * Builds a fresh HashMap on each call, so event methods can add keys without affecting other
     * events. The static identity fields are read at this moment, and a field changed after the
     * call is not reflected in the returned map. Callers add their keys afterwards, and a caller
     * key equal to one of these six would overwrite it; none of the callers here use such a key.
     */
    public static Map<String,String> buildMapStr(String event_id,String event_name){
        Map<String, String> map=new HashMap<>();
        map.put("event_id", event_id);
        map.put("event_name", event_name);
        map.put("server_id", server_id);
        map.put("user_id", user_id);
        map.put("role_id", role_id);
        map.put("role_key", role_key);
        return map;
    }

    /**
     * Sends only the six base keys. gameFirstPage and afterSdkloginPage follow the same pattern.
     */
    public static void openGame(){
        Map<String, String> map=buildMapStr(ID_OPEN_GAME,TITLE_OPEN_GAME);
        RecordSDK.getInstance().toRecordAction(map);
    }
    /**
     * Parameters are stored as given, with no checks. Here and in intoGame, duration_time is
     * whatever string the caller supplies.
     */
    public static void updateGame(String update_id,String update_state,String duration_time){
        Map<String, String> map=buildMapStr(ID_UPDATE_GAME,TITLE_UPDATE_GAME);
        map.put("update_id", update_id);
        map.put("update_state", update_state);
        map.put("duration_time", duration_time);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void gameFirstPage(){
        Map<String, String> map=buildMapStr(ID_GAME_FIRST_PAGE,TITLE_GAME_FIRST_PAGE);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void sdkLogin(String login_state){
        Map<String, String> map=buildMapStr(ID_SDK_LOGIN,TITLE_SDK_LOGIN);
        map.put("login_state", login_state);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void afterSdkloginPage(){
        Map<String, String> map=buildMapStr(ID_AFTER_SDKLOGIN_PAGE,TITLE_AFTER_SDKLOGIN_PAGE);
        RecordSDK.getInstance().toRecordAction(map);
    }
    /**
     * The parameter server_id shadows the static field, which is why the assignment below is
     * qualified with HeroHelper. The map is built first, so for serviceState("12", "1") with the
     * field still "0", the event carries server_id "0" and sl_server_id "12", and only later
     * events carry "12".
     */
    public static void serviceState(String server_id,String state){
        Map<String, String> map=buildMapStr(ID_SERVICE_STATE,TITLE_SERVICE_STATE);
        map.put("sl_server_id", server_id);
        map.put("service_state", state);
        // Only state "1" updates the stored server id, but any other value still reports the
        // event. state must not be null, since equals is called on it.
        if(state.equals("1")){
            HeroHelper.server_id=server_id;
        }

        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void createRole(String creat_role_state,String creat_fail_reason){
        Map<String, String> map=buildMapStr(ID_CREATE_ROLE,TITLE_CREATE_ROLE);
        map.put("creat_role_state", creat_role_state);
        map.put("creat_fail_reason", creat_fail_reason);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void roleLogin(String role_login_state,String role_login_reason){
        Map<String, String> map=buildMapStr(ID_ROLE_LOGIN,TITLE_ROLE_LOGIN);
        map.put("role_login_state", role_login_state);
        map.put("role_login_reason", role_login_reason);
        RecordSDK.getInstance().toRecordAction(map);
    }
    //json解析调用userInfo(String str)
    public static void userInfo(String str){
        // Each field defaults to an empty string, so keys absent from the JSON are reported as
        // empty rather than left out of the map.
        String role_name = "";
        String role_level = "";
        String vip_level = "";
        String phy_balance = "";
        String currency_info = "";
        try {
            // An unparsable string makes this constructor throw, and the catch below then leaves
            // all five fields empty.
            JSONObject j = new JSONObject(str);
            if(j.has("roleName")){
                role_name=j.getString("roleName");
            }
            if(j.has("roleLevel")){
                role_level=j.getString("roleLevel");
            }
            if(j.has("vipLevel")){
                vip_level=j.getString("vipLevel");
            }
            if(j.has("phyBalance")){
                phy_balance=j.getString("phyBalance");
            }
            if(j.has("currencyInfo")){
                currency_info=j.getString("currencyInfo");
            }
        }catch (Exception e){
            //解析失败时保留已解析的字段，其余为空
        }
        // The report is sent whether or not parsing succeeded, so bad input still produces a
        // user-info event with blank fields.
        Map<String, String> map=buildMapStr(ID_USERINFO,TITLE_USERINFO);
        map.put("role_name", role_name);
        map.put("role_level", role_level);
        map.put("vip_level", vip_level);
        map.put("phy_balance", phy_balance);
        map.put("currency_info", currency_info);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void intoGame(String duration_time){
        Map<String, String> map=buildMapStr(ID_INTO_GAME,TITLE_INTO_GAME);
        map.put("duration_time", duration_time);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void awardButtonClick(String taskid,String get_award_state){
        Map<String, String> map=buildMapStr(ID_AWARD_BUTTON_CLICK,TITLE_AWARD_BUTTON_CLICK);
        map.put("taskid", taskid);
        map.put("get_award_state", get_award_state);
        RecordSDK.getInstance().toRecordAction(map);
    }
    /**
     * All four order values pass through unchanged; order_create_time is whatever string the
     * caller formats.
     */
    public static void createOrder(String product_id,String product_type,String order_create_time,String game_order_id){
        Map<String, String> map=buildMapStr(ID_CREATE_ORDER,TITLE_CREATE_ORDER);
        map.put("product_id", product_id);
        map.put("product_type", product_type);
        map.put("order_create_time", order_create_time);
        map.put("game_order_id", game_order_id);
        RecordSDK.getInstance().toRecordAction(map);
    }
    public static void userGuide(String guide_id,String guide_num){
        Map<String, String> map=buildMapStr(ID_USER_GUIDE,TITLE_USER_GUIDE);
        map.put("guide_id", guide_id);
        map.put("guide_num", guide_num);
        RecordSDK.getInstance().toRecordAction(map);
    }

}
