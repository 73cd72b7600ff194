/*
 * Static helpers for the SDK: device data for step reports, conversion of a Gson JsonObject into
 * GET query text or a POST form body, thin wrappers that hand requests to MyHttpUtil, and file and
 * asset utilities. getDevInfo combines getAddressMAC, UniqueIdUtil, MyMD5Util and parerHex into a
 * numeric device hash, plus build and display fields. RaldenorStepHelper turns that object into a
 * form body with getPhpReuest and queues it. copyFilesFassets relies on deleteDir and close while
 * mirroring asset folders onto storage.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.network.MyHttpUtil;
import com.raldenor.dhlibrary.dh.network.MyPhpGet;
import com.raldenor.dhlibrary.dh.network.MyPhpPost;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaldenorHelper {

    public static final int EXTRA_CANCEL_UPDATE_APK=1;

    /**
     * Step codes sent as the "step" field.
     */
    public static final int APP_OPPEN=100;
    public static final int APP_LOGO_MOVIE=200;
    public static final int APP_UPDATE_CHECK=300;
    public static final int APP_UPDATED=400;
    public static final int APP_SDK_ININ=250;

    public static final int GAME_RES_CHECK=430;
    public static final int GAME_RES_UPDATED =460;
    public static final String CORE_SO_X86_URL="http://s1.cdn.example/h5/myso/";
    public static final int X86_CHECKED=410;

    public static final int APP_LOGIN_UI=500;
    public static final int APP_LOGINED=600;
    public static final int GAME_LOADING=700;
    public static final int GAME_LOADED=800;
    public static final int GAME_DOOR_SELECTED=900;
    public static final int GAME_SHOW_DOOR=850;
    public static final int GAME_ROLE_UI=1000;
    public static final int GAME_ROLE_UI_MODEL=1100;
    public static final int GAME_LOGINED=1200;
    public static final int GAME_UTIL_RES_LOADED=1300;
    public static final int GAME_STORY_RES_LOADED=1400;
    public static final int GAME_MAP_ENTERED=1500;


    /**
     * Builds the device fields shared by step reports. Needs RaldeNorSDK to hold an activity, both
     * for the unique-id fallback and for the display metrics.
     */
    public static JsonObject getDevInfo(){
        JsonObject jsonObject=new JsonObject();

        String mac=getAddressMAC();

        // An empty MAC, meaning no interface whose name contains wlan or an enumeration error,
        // falls back to the id cached by UniqueIdUtil.
        if(mac.isEmpty()){

            mac=UniqueIdUtil.getUniqueId(RaldeNorSDK.getInstance().getActivity());
        }
        Long macHash=0L;
        if(!mac.isEmpty()){
            // The 32-character MD5 hex is cut to its middle 16 digits, characters 8 to 23, which
            // fill exactly 64 bits. parerHex therefore returns a negative long whenever the first
            // of those digits is 8 or above.
            String md5=MyMD5Util.getStrMD5(mac);
            //取16位做hash
            if(!md5.isEmpty()&&md5.length()==32){
                macHash=parerHex(md5.substring(8,24));
            }
        }

        // Zero stands for no hash, so the mac field is left out, including the case where those 16
        // digits are all zero.
        if(macHash!=0L)jsonObject.addProperty("mac",macHash);

        jsonObject.addProperty("os", RaldenorConfig.DEV_OS );
        jsonObject.addProperty("browser",RaldenorConfig.BROWSER);
        jsonObject.addProperty("agent",RaldenorConfig.AGENT);

        jsonObject.addProperty("b_brand",Build.BRAND);
        jsonObject.addProperty("b_model",Build.MODEL);
        jsonObject.addProperty("os_version",Build.VERSION.RELEASE);//系统的版本号
        jsonObject.addProperty("b_display",Build.DISPLAY);
        jsonObject.addProperty("b_product",Build.PRODUCT);
        jsonObject.addProperty("os_sdk", Build.VERSION.SDK_INT);

        DisplayMetrics dm = new DisplayMetrics();
        // Needs a live activity with a window manager. The pixel value looks like
        // 1080x1920_420.0x420.0: width and height in pixels, then x and y dpi as floats.
        RaldeNorSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        jsonObject.addProperty("pixel",dm.widthPixels+"x"+dm.heightPixels+"_"+dm.xdpi+"x"+dm.ydpi);

        return jsonObject;
    }

    /**
     * Reads digits right to left and multiplies the place weight by 16 at each step, so "1aF"
     * gives 15 + 10*16 + 1*256 = 431. Upper and lower case both count. Any other character counts
     * as 0 but still takes a place. Past 16 digits, the sum wraps around in long arithmetic.
     */
    public static long parerHex(String hexNumber){
        long weight = 1;
        long ret = 0;

        for(int i = hexNumber.length() - 1; i >= 0; i--)
        {
            char currChar = hexNumber.charAt( i );
            long currCharInt = 0;
            if(  currChar >= 0x30 && currChar <= 0x39 )
                currCharInt = currChar - 0x30;
            else if( currChar >= 0x61 && currChar <= 0x66 )
                currCharInt = currChar - 0x61 + 10;
            else if( currChar >= 0x41 && currChar <= 0x46 )
                currCharInt = currChar - 0x41 + 10;
            else
            {
                // 非法字符按0计
                System.out.println( "unkwon char" );
                currCharInt = 0;
            }

            if( Long.signum( currCharInt ) != 0 )
                ret += currCharInt * weight;
            weight *= 16;
        }

        return ret;
    }



    /**
     * Used by RaldeNorPostQueue for entries that have a body; the outcome arrives through
     * callBack.
     */
    public static void sendPhpPost(String url, TxCallBackListener callBack, RequestBody requestbody){
        MyHttpUtil.getInstance().sendPhpPost(new MyPhpPost(url, requestbody, callBack));
    }

    /**
     * Counterpart used by RaldeNorPostQueue for entries whose body is null.
     */
    public static void sendPhpGet(String url,TxCallBackListener callBack){
        MyHttpUtil.getInstance().sendPhpGet(new MyPhpGet(url,callBack));
    }


    /**
     * Joins entries as key=value pairs separated by &, with no leading ? and no URL encoding, so
     * {"step":100,"os":"x"} becomes step=100&os=x. String values lose their surrounding quotes
     * only when longer than two characters. Other elements, such as nested objects, keep their
     * JSON text.
     */
    public static String getPhpUrl(JsonObject jsonObject){
        Set<Map.Entry<String,JsonElement>> entryset=jsonObject.entrySet();
        Iterator iterator=entryset.iterator();
        boolean isFirst=true;
        String requestParams="";
        while(iterator.hasNext()){
            Map.Entry<String, JsonElement> entry=(Map.Entry<String, JsonElement>) iterator.next();
            String s = entry.getValue().toString();
            //换成普通上传参数
            if(s.length()>2&&s.substring(0,1).equals("\"")&&s.substring(s.length() - 1, s.length()).equals("\"")){
                s=s.substring(1,s.length()-1);
            }

            if(!isFirst)requestParams+="&";
            isFirst=false;
            requestParams+=entry.getKey()+"="+s;
        }
       return  requestParams;
    }

    /**
     * Uses the same unquoting rule as getPhpUrl, but each pair goes into an OkHttp form body,
     * which encodes the values; entries keep the object's order.
     */
    public static RequestBody getPhpReuest(JsonObject jsonObject){
        Set<Map.Entry<String,JsonElement>> entryset=jsonObject.entrySet();
        Iterator iterator=entryset.iterator();
        FormBody.Builder builder=new FormBody.Builder();
        while (iterator.hasNext()){
            Map.Entry<String, JsonElement> entry=(Map.Entry<String, JsonElement>) iterator.next();
            String s = entry.getValue().toString();
            //换成普通上传参数
            if(s.length()>2&&s.substring(0,1).equals("\"")&&s.substring(s.length() - 1, s.length()).equals("\"")){
                s=s.substring(1,s.length()-1);
            }
            builder.add(entry.getKey(),s);
        }
        return builder.build();
    }

    // 将mac地址字符串转成long
    public static Long mac2Number(String macStr) {
        Long ans = 0L;
        String[] hexStr = TextUtils.split(macStr, ":");
        // Needs exactly six colon-separated hex groups, and anything else returns 0. Group 0 lands
        // in the top byte, so "00:11:22:33:44:55" gives 0x001122334455. A group that is not hex
        // makes Long.decode throw.
        if (hexStr.length == 6) {
            for (int i = 5; i >= 0; i--) {
                Long value = Long.decode("0x" + hexStr[i]);
                ans = ans | (value << (8 * (5 - i)));
            }
            return ans;
        } else {
            return 0L;
        }
    }

    /**
     * Formats each interface's hardware address as upper-case hex pairs joined by colons, such as
     * 0A:1B:2C:3D:4E:5F, but keeps only interfaces whose name contains wlan; if several match, the
     * last one wins. Returns empty when none match, and on an exception returns whatever match was
     * found before it.
     */
    public static String getAddressMAC() {
        String macSerial = "";
        try {
            String str = "";
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface iF = en.nextElement();
                byte[] by = iF.getHardwareAddress();
                if(by==null||by.length==0)continue;
                StringBuilder builder=new StringBuilder();
                for(byte b:by){
                    // %02X prints a negative byte as its unsigned pair, so -1 becomes FF.
                    builder.append(String.format("%02X:", b));
                }
                if(builder.length()>0){
                    // Drops the trailing colon left by the loop.
                    builder.deleteCharAt(builder.length() - 1);
                }
                str = builder.toString();
                final String name = iF.getName();
                if (name.contains("wlan")) {
                    macSerial = str;
                }
            }
            return macSerial;
        } catch (Exception e) {
            return macSerial;
        }

    }

    /**
     * The divisions truncate and the >> 0 shifts change nothing: 1536 gives 1KB, and 5000000 gives
     * 4M (5000000/1024 = 4882, then 4882/1024 = 4).
     */
    public static String formatSize(Long fileSize) {
        if (fileSize < 1024) {
            return fileSize + "Byte";
        } else if (fileSize < 1024 * 1024) {
            return (fileSize / 1024 >> 0) + "KB";
        } else {
            return (fileSize / 1024 / 1024 >> 0) + "M";
        }
    }

    /**
     * Returns null for null or empty input, and the whole input as the only element when regex is
     * null or empty. Otherwise it returns every non-overlapping match in order, which may be none.
     * An invalid regex makes Pattern.compile throw.
     */
    public static ArrayList<String> getAllSatisfyStr(String str, String regex) {
        if (str == null || str.isEmpty()) return null;
        ArrayList<String> allSatisify=new ArrayList<String>();
        if (regex==null||regex.isEmpty()) {
            allSatisify.add(str);
            return allSatisify;
        }

        Pattern pattern = Pattern.compile(regex);
        //matcher相当于一个遍历器
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            allSatisify.add(matcher.group());
        }

        return allSatisify;
    }


    /**
     * True for an existing file or directory; a null path or any exception gives false.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if(!f.exists())
            {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     *
     * @param context
     * @param assetPath assets目录下的路径
     * @param desPath 要复制的位置
     */
    public static void copyFilesFassets(Context context, String assetPath, String desPath) {
        // Joins desPath and assetPath directly, so desPath must end with a separator: desPath
        // "/data/x/" with assetPath "web" puts web/a.html at /data/x/web/a.html. The folder for
        // assetPath itself must already exist, because only subfolders are created here.
        try {
            String[] fileNames = context.getAssets().list(assetPath);//获取assets目录下的所有文件及目录名
            String htmlOutFile = null;
            for (String fileName : fileNames) {

                InputStream is=null;
                // An entry that opens as a stream is treated as a file; one that fails to open is
                // treated as a directory.
                try {
                    is = context.getAssets().open(assetPath + File.separator + fileName); // assets的路径
                }catch (Exception e){

                }

                if(null!=is){ //为文件
                    htmlOutFile = desPath+assetPath + File.separator +fileName;
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(new File(htmlOutFile));
                        byte[] buffer = new byte[1024];
                        int byteCount = 0;
                        while ((byteCount = is.read(buffer)) != -1) {
                            // 循环从输入流读取 buffer字节
                            fos.write(buffer, 0, byteCount); // 将读取的输入流写入到输出流
                        }
                        fos.flush(); // 刷新缓冲区
                    } finally {
                        // Closes both streams even when the copy throws. The exception still
                        // reaches the outer catch, which ends this level's loop.
                        close(is, fos);
                    }
                }else{
                    //为目录
                    htmlOutFile = desPath+assetPath + File.separator + fileName+File.separator;

                    File storyFile=new File(htmlOutFile);
                    // An existing copy of this directory is deleted with all its contents before
                    // being recreated, so stale files from an earlier copy do not survive.
                    deleteDir(htmlOutFile);//小心添加

                    if(!storyFile.exists()){
                        System.out.println("[dhsdk] makdir "+htmlOutFile);
                        storyFile.mkdirs();
                    }
                    // An error inside the nested call is caught there, so this level moves on to
                    // its next entry.
                    copyFilesFassets(context, assetPath + "/" + fileName, desPath);//path传人要是/xx/xx/hah hah是文件名
                }

            }
        } catch (Exception e) {
            System.out.println("try copy error");
            e.printStackTrace();
        }
    }

    public static void deleteDir(String dirPath) {
        deleteDirWihtFile(new File(dirPath));
    }

    /**
     * Deletes depth-first, children before their parent, so each directory is already emptied when
     * its own delete runs. A missing path or a plain file is left alone.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }


    /**
     * mkdir creates only the last path element, so the parent must already exist; a failure to
     * create is not reported to the caller.
     */
    public static void createDoc(String dirPath) {
        try {

            File myFilePath = new File(dirPath);
            if (!myFilePath.exists()) {
                myFilePath.mkdir();
            }

        }
        catch (Exception e) {
            System.out.println("创建失败");
            e.printStackTrace();
        }
    }

    /**
     * Reads this app's own targetSdkVersion and returns true only when it is 23
     * (Build.VERSION_CODES.M) or higher; any lookup error gives false. Needs RaldeNorSDK to hold
     * an activity.
     */
    public static boolean checkTargetISAbove23(){

        PackageManager packageManager=RaldeNorSDK.getInstance().getActivity().getPackageManager();
        String packageName=RaldeNorSDK.getInstance().getActivity().getPackageName();
        try {
            PackageInfo packageInfo=packageManager.getPackageInfo(packageName,0);
            int targetSdkVersion=packageInfo.applicationInfo.targetSdkVersion;
            if(targetSdkVersion>=Build.VERSION_CODES.M)return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes the non-null arguments in order and logs an IOException instead of rethrowing it.
     */
    public static void close(Closeable... closeables) {

        int n=closeables.length;
        try {
            for (int i = 0; i < n; i++) {
                if (null != closeables[i]) {
                    closeables[i].close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            for (int i = 0; i < n; i++) {
                closeables[i]=null;
            }
        }
    }




}
