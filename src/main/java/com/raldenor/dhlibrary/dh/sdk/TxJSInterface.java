/*
 * Bridge object whose @JavascriptInterface methods a WebView page can call. Its getters return
 * fields of a device-info JSON snapshot, and game, payment and account events are forwarded to the
 * RaldeNorSDK singleton. Voice recording is driven through the ChatVoiceManager singleton, and a
 * screenshot data URL is cut down to bare base64 and a plain file name before being passed on.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.webkit.JavascriptInterface;

import java.io.File;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldenor.dhlibrary.dh.chatVoice.ChatVoiceManager;
import com.raldenor.dhlibrary.dh.utils.RaldenorHelper;

public class TxJSInterface {

    /**
     * Read once, when the object is built, so the getters keep returning that snapshot for the
     * life of this instance.
     */
    private JsonObject devInfo = RaldenorHelper.getDevInfo();
    TxJSInterface(){

    }

    @JavascriptInterface
    public String session(){
        return RaldeNorSDK.getInstance().getSession().toString();
    }

    /**
     * JsonElement.toString gives JSON text, so a string value comes back with its quotes, for
     * example "abc" rather than abc. Only mac turns a missing key into an empty string; the other
     * getters call toString on the lookup result directly and throw if their key is absent.
     */
    @JavascriptInterface
    public String mac(){
        JsonElement mac = devInfo.get("mac");
        return null != mac ? mac.toString() : "";
    }

    @JavascriptInterface
    public String os(){
        return devInfo.get("os").toString();
    }

    @JavascriptInterface
    public String browser(){
        return devInfo.get("browser").toString();
    }

    @JavascriptInterface
    public String b_brand(){
        return devInfo.get("b_brand").toString();
    }

    @JavascriptInterface
    public String b_model(){
        return devInfo.get("b_model").toString();
    }

    @JavascriptInterface
    public String os_version(){
        return devInfo.get("os_version").toString();
    }

    @JavascriptInterface
    public String b_display(){
        return devInfo.get("b_display").toString();
    }

    @JavascriptInterface
    public String b_product(){
        return devInfo.get("b_product").toString();
    }

    @JavascriptInterface
    public String os_sdk(){
        return devInfo.get("os_sdk").toString();
    }

    @JavascriptInterface
    public String pixel(){
        return devInfo.get("pixel").toString();
    }

    @JavascriptInterface
    public void accountInfo(String json){
    }

    @JavascriptInterface
    public void customEvent(String json){
    }

    @JavascriptInterface
    public void askPay(String json){
      RaldeNorSDK.getInstance().startPay(json);
    }



    @JavascriptInterface
    public String loadFile(int cover, String name){
       return "";
    }

    /**
     * Builds a new 1 MiB array on each call, with bytes cycling from 0 to 255: index 255 holds 255
     * (read back as -1 as a signed byte), and index 256 holds 0 again.
     */
    @JavascriptInterface
    public byte[] getFileData() {
        byte[] fileData = new byte[1024 * 1024];
        for(int i=0;i<1024 * 1024;i++){
            fileData[i] = (byte) (i % 256);
        }
        return fileData;
    }

    /**
     * 1 starts recording and 0 stops it; any other value, such as -1 or 2, cancels it.
     */
    @JavascriptInterface
    public void audioRecord(int state){
        if(state == 1) {
            ChatVoiceManager.getIns().start();
        }else if(state == 0){
            ChatVoiceManager.getIns().stop();
        }else{
            ChatVoiceManager.getIns().cancel();
        }
    }

    /**
     * Writes straight into a public field of the ChatVoiceManager singleton, overwriting any
     * earlier URL.
     */
    @JavascriptInterface
    public void mediaUrl(String mediaUrl) {
        ChatVoiceManager.getIns().mediaUrl = mediaUrl;
    }

    @JavascriptInterface
    public void enterGame(String roleInfo) {
            RaldeNorSDK.getInstance().enterGame(roleInfo);
    }

    @JavascriptInterface
    public void createNewRole(String roleInfo) {
        RaldeNorSDK.getInstance().createNewRole(roleInfo);
    }

    @JavascriptInterface
    public void roleLevelUp(String roleInfo) {
        RaldeNorSDK.getInstance().roleLevelUp(roleInfo);
    }

    @JavascriptInterface
    public void roleEnterServer(String roleInfo) {
        RaldeNorSDK.getInstance().roleEnterServer(roleInfo);
    }

    @JavascriptInterface
    public void showQuestionnaire() {
        RaldeNorSDK.getInstance().showQuestionnaire();
    }

    @JavascriptInterface
    public void submitGiftCode(String giftCode)
    {
        RaldeNorSDK.getInstance().submitGiftCode(giftCode);
    }

    @JavascriptInterface
    public void setCdn(String json){
    }

    @JavascriptInterface
    public void loginout(){
        RaldeNorSDK.getInstance().logout();
    }

    @JavascriptInterface
    public void txDoSomethingWithOutArgs(int codeAction)
    {
        // These calls pass their arguments to RaldeNorSDK unchanged, with no parsing or null check
        // here.
        RaldeNorSDK.getInstance().txDoSomethingWithOutArgs(codeAction);
    }

    @JavascriptInterface
    public void txDoSomethingWithArgs(int codeAction, String param)
    {
        RaldeNorSDK.getInstance().txDoSomethingWithArgs(codeAction, param);
    }

    @JavascriptInterface
    public void txLinkToBrowserURL(String url)
    {
        RaldeNorSDK.getInstance().txLinkToBrowserURL(url);
    }

    /**
     * The data string must not be null. For "data:image/png;base64,AAAA" the part after the first
     * comma, "AAAA", is kept; with no comma, indexOf gives -1 and the whole string is kept. A name
     * such as "shots/day1.png" becomes "day1.png", and a null name is passed on as null.
     */
    @JavascriptInterface
    public void txSavaGameScreen(String pictureName, String PICTUREBase64String)
    {
        // 去掉 data URL 前缀，只保留 base64 数据
        String base64 = PICTUREBase64String.substring(PICTUREBase64String.indexOf(",")+1, PICTUREBase64String.length());
        // 只保留文件名，不带目录部分
        String fileName = null != pictureName ? new File(pictureName).getName() : null;
        RaldeNorSDK.getInstance().txSavaGameScreen(fileName, base64);
    }
}
