/*
 * Takes an event as a JSON object, stamps it with the current time, and adds role, user, channel,
 * app and device fields. It then encrypts the JSON text with AES and Base64, gzips that text, and
 * POSTs it to dataUrl from a task given to TaskExecutor. report is the entry point:
 * buildEncryptedPayload calls buildPayload and then aesEncrypt, and the task in postAsync calls
 * gzipCompress. The key names and dataUrl are shared, non-final statics, read at the moment a
 * payload is built or sent. Exceptions are caught and logged or ignored, so none reaches report's
 * caller.
 */
package com.torsato.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.bean.RoleInfo;
import com.torsato.bean.UserInfo;
import com.torsato.error.ErrorUtils;
import com.torsato.network.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端数据上报
 *
 */
public class DataReporter {
    /**
     * The field is non-final, so it can be reassigned; each task reads it when it runs, not when
     * it is queued.
     */
    public static String dataUrl = "https://data-track.sdk.example/md/data";

    // AES Key
    public static final String aesKey = "YOUR_AES_KEY_16B";

    // 日志打印标识
    private static String logTag = "frameLib.fbu";

    // Key
    public static String timeKey = "time";
    /**
     * buildPayload writes user fields under these names; changing them changes the JSON keys the
     * server receives.
     */
    public static String userIdKey = "userId";
    public static String loginNameKey = "loginName";

    public static String roleIdKey = "roleId";
    public static String roleNameKey = "roleName";
    public static String serverIdKey = "serverId";
    public static String serverNameKey = "serverName";

    /**
     * A null event is ignored. The caller's own object gets the time key added, and any existing
     * "time" value is overwritten with epoch milliseconds.
     */
    public static void report(Context context, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        try {
            jsonObject.put(timeKey, System.currentTimeMillis());
        } catch (JSONException e) {
        }

        // Building and encrypting run on the calling thread; only the network send is deferred. An
        // empty result makes postAsync skip sending.
        String encryptedPayload = buildEncryptedPayload(context, jsonObject.toString());
        postAsync(encryptedPayload);
    }

    /**
     * Http Request 进行数据上报, 异步进行发送
     * @param  content  发送的数据
     */
    public static void postAsync(final String content) {
        try {
            Log.d(logTag, "du");

            if (!TextUtils.isEmpty(content)) {
                // The connection is created only inside this task, so the URL and request setup
                // happen when the executor runs it.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(dataUrl);
                            conn = (HttpURLConnection) url.openConnection();
                            // The body is the gzip of the Base64 text, and this header tells the
                            // server to inflate it before decoding. No Content-Type is set.
                            conn.setRequestProperty("Content-Encoding", "gzip");
                            conn.setReadTimeout(20000);
                            conn.setConnectTimeout(20000);
                            conn.setRequestMethod("POST");
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);

                            // If compression returns null, nothing is written, no request goes
                            // out, and the connection is simply disconnected.
                            byte[] data = gzipCompress(content);
                            if (data != null) {
                                OutputStream os = conn.getOutputStream();
                                os.write(data);
                                os.flush(); // 刷新数据流
                                os.close(); // 关闭输出流

                                // Asking for the response code completes the exchange. The body is
                                // never read and the code is only logged, so a failed response
                                // leads to no retry.
                                int responseCode = conn.getResponseCode();
                                Log.d(logTag, "du rsp:" + responseCode);
                            }
                        } catch (IOException e) {
                            Log.e(logTag, "du IOException");
                            e.printStackTrace();
                        } finally {
                            // This runs after a successful send and after an IOException alike,
                            // releasing the connection either way.
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(logTag, "du Exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null or empty input and for any exception; otherwise it returns the gzip
     * stream of the UTF-8 bytes.
     */
    public static byte[] gzipCompress(String unGzipStr) {
        byte[] bs = null;
        if (!TextUtils.isEmpty(unGzipStr)) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzip;
                gzip = new GZIPOutputStream(baos);
                gzip.write(unGzipStr.getBytes("UTF-8"));
                // close must come before toByteArray, because close writes the final deflate block
                // and the gzip trailer (CRC and length). Reading baos earlier would give a
                // truncated stream.
                gzip.close();
                bs = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bs;
    }

    /**
     * 通过JSON 构建上报数据, 进行加密
     * @param context            Context对象, 用于获取项目配置、设备信息等 <br/>
     * @param json               数据,JSON格式的字符串 <br/>
     */
    private static String buildEncryptedPayload(Context context, String json) {
        // The empty default means any failure below yields "", which postAsync treats as nothing
        // to send.
        String result = "";
        // build encrypted data
        try {
            JSONObject payload = buildPayload(context, json);
            // If buildPayload returned null, payload.toString() throws, and the catch turns that
            // into the empty result.
            result = aesEncrypt(payload.toString(), aesKey);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        return result;
    }

    /**
     * AES 加密
     * @param txt  待加密字符串 <br/>
     * @param key  秘钥 <br/>
     */
    @SuppressLint("TrulyRandom")
    public static String aesEncrypt(String txt, String key) {
        String ret = "";
        byte[] crypted = null;

        if (TextUtils.isEmpty(key) == true) {
            Log.e(logTag, "asek empty error");
        }
        else {
            try {
                // ECB with PKCS5 padding rounds the input up to the next multiple of 16 bytes,
                // adding a full block when it is already aligned. For example, 20 bytes of JSON
                // become 32 bytes, which NO_WRAP Base64 turns into 44 characters with no line
                // breaks.
                SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skey);
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android,
                // so non-ASCII role or user names are encoded as UTF-8.
                crypted = cipher.doFinal(txt.getBytes());
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            ret = Base64.encodeToString(crypted, Base64.NO_WRAP);
        }

        return ret;
    }

    /**
     * 通过JSON 拼接参数
     * @param context            Context对象, 用于获取项目配置、设备信息等 <br/>
     * @param json               数据,JSON格式的字符串 <br/>
     */
    private static JSONObject buildPayload(Context context, String json) {
        JSONObject jsonObject;
        try {
            // Parsing the string again builds a new object, so the fields added below never touch
            // the caller's object.
            jsonObject = new JSONObject(json);

            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            RoleInfo roleInfo = ConfigManager.getInstance().getRoleInfo();

            // The role keys, and the user keys below, are written in every case, with empty
            // strings when no info is set. This way the payload always carries the same keys.
            if (roleInfo != null) {
                jsonObject.put(roleIdKey, roleInfo.getRoleId());
                jsonObject.put(roleNameKey, roleInfo.getRoleName());
                jsonObject.put(serverIdKey, roleInfo.getServerId());
                jsonObject.put(serverNameKey, roleInfo.getServerName());
            }
            else {
                jsonObject.put(roleIdKey, "");
                jsonObject.put(roleNameKey, "");
                jsonObject.put(serverIdKey, "");
                jsonObject.put(serverNameKey, "");
            }

            UserInfo userInfo = TorsaTo.getInstance().getUserInfo();
            if (userInfo != null) {
                jsonObject.put(userIdKey, userInfo.getUid());
                jsonObject.put(loginNameKey, userInfo.getUsername());
            }
            else {
                jsonObject.put(userIdKey, "");
                jsonObject.put(loginNameKey, "");
            }

            jsonObject.put("appkey", "usdk");
            jsonObject.put("productId", ChannelInfo.getInstance().getProductId());
            jsonObject.put("projectId", ConfigManager.getInstance().getProjectId(context));
            jsonObject.put("deviceNum", ConfigManager.getInstance().getDeviceNum(context));

            jsonObject.put("usdkDeviceId", deviceInfo.getUsdkDeviceId());

            jsonObject.put("channelId", String.valueOf(ChannelInfo.getInstance().getChannelId()));
            jsonObject.put("channelName", ChannelInfo.getInstance().getChannelName());

            String channelImgId = String.valueOf(ChannelInfo.getInstance().getChannelImgId());
            // imgId is added only when the id is not empty and not "0". For example, an id of 7
            // adds imgId "7", while 0 leaves the key out entirely.
            if (TextUtils.isEmpty(channelImgId) == false && channelImgId.equals("0") == false) {
                jsonObject.put("imgId", channelImgId);
            }

            jsonObject.put("channelSdkVersion", ConfigManager.getInstance().getChannelSdkVersion());
            jsonObject.put("pkgName", ConfigManager.getInstance().getPackageName());
            jsonObject.put("gameVersionCode", String.valueOf(AppUtils.getVersionCode(context)));
            jsonObject.put("usdkVersionCode", SdkConstants.SDK_VERSION_CODE);
            jsonObject.put("usdkVersionName", SdkConstants.SDK_VERSION_NAME);
            jsonObject.put("system", "android");

            jsonObject.put("imei", deviceInfo.getImei(context));
            jsonObject.put("androidId", deviceInfo.getAndroidId(context));
            jsonObject.put("imsi", deviceInfo.getImsi(context));
            jsonObject.put("lang", deviceInfo.getLanguage());
            jsonObject.put("osVersionCode", deviceInfo.getOsVersionCode());
            jsonObject.put("osVersionName", deviceInfo.getOsVersionName());
            jsonObject.put("deviceName", deviceInfo.getDeviceName());
            jsonObject.put("screenHeight", String.valueOf(deviceInfo.getScreenHeight()));
            jsonObject.put("screenWidth", String.valueOf(deviceInfo.getScreenWidth()));
            jsonObject.put("netType", String.valueOf(NetworkUtils.getNetworkType()));

            jsonObject.put("smd5", AppUtils.getSignatureMd5(context));

            jsonObject.put("pushToken", ConfigManager.getInstance().getPushToken());
        } catch (JSONException e) {
            // A JSONException from any put drops every field gathered so far. The null return then
            // becomes an empty, unsent report in buildEncryptedPayload.
            jsonObject = null;
        }
        return jsonObject;
    }
}
