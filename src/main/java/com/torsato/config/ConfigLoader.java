/*
 * Loads a configuration XML from the app's assets into the AppInfo singleton. loadConfig reads the
 * asset named by TextHelper into a string, and parseXml then decides whether the text is plain XML
 * or Base64 ciphertext. Ciphertext is decrypted by ConfigCipher using a key built from
 * NativeUtils.gpvk. The resulting text is kept in loadedXml and walked with a pull parser: each
 * string element becomes a key/value entry, and each string-array element becomes a list of its
 * item texts. Errors are logged through ErrorUtils, and any entries stored before the failure are
 * kept.
 */
package com.torsato.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.torsato.common.NativeUtils;
import com.torsato.error.ErrorUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ConfigLoader {

    /**
     * Holds the last XML text that got past the plain-or-decrypt step; it stays "" until a load
     * succeeds that far.
     */
    public static String loadedXml = "";

    public static void loadConfig(Context ctx) {
        // readAsset returns an empty string on any failure, so a missing asset ends at parseXml's
        // early return.
        String content = readAsset(ctx, TextHelper.getConfigFileName());
        parseXml(content);
    }

    private static void parseXml(String content) {

        if (TextUtils.isEmpty(content)) {
            Log.d("frameLib", "x c is empty");
            return;
        }

        InputStream inputStream = null;
        StringReader stringReader = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            //通过判断content是否包含xml中的resources，来标记该配置是否加密的
            if (content.contains("resources")) {
                stringReader = new StringReader(content);
                pullParser.setInput(stringReader);//解析文件
                loadedXml = content;
            } else {
                byte[] decValue = ConfigCipher.decrypt(ConfigCipher.toKey(NativeUtils.gpvk()), Base64.decode(content, Base64.NO_WRAP));
                // Android's default charset is UTF-8, which matches the encoding passed to
                // setInput below.
                loadedXml = new String(decValue);
                inputStream = new ByteArrayInputStream(loadedXml.getBytes());
                pullParser.setInput(inputStream, "UTF-8");
            }

            for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("string".equalsIgnoreCase(pullParser.getName())) {
                        // Only the first attribute is checked, so a string element whose first
                        // attribute is not name is skipped.
                        if ("name".equalsIgnoreCase(pullParser.getAttributeName(0))) {
                            String key = pullParser.getAttributeValue(0);
                            // nextText leaves the parser on the closing tag, so the outer loop's
                            // next() continues after this element.
                            String value = pullParser.nextText();
                            AppInfo.getInstance().putString(key, value);
                        }
                    }


                    if ("string-array".equalsIgnoreCase(pullParser.getName())) {
                        if ("name".equalsIgnoreCase(pullParser.getAttributeName(0))) {
                            String key = pullParser.getAttributeValue(0);
                            // A string-array with an empty name is skipped without reading its
                            // items.
                            if (!TextUtils.isEmpty(key)) {
                                ArrayList<String> strList = new ArrayList<>();
                                // This moves the parser to the first child tag. Non-whitespace
                                // text at this point makes nextTag throw, and the outer catch ends
                                // the parse.
                                pullParser.nextTag();
                                while (true) {
                                    int event = pullParser.getEventType();
                                    if (event == XmlPullParser.START_TAG) {
                                        if ("item".equalsIgnoreCase(pullParser.getName())) {
                                            String str = pullParser.nextText();
                                            strList.add(str);
                                        }
                                        // After an item, nextText has left the parser on </item>,
                                        // so this moves on to the next sibling or the closing tag.
                                        pullParser.nextTag();
                                    } else if (event == XmlPullParser.END_TAG) {
                                        String flagEndTag = pullParser.getName();
                                        // 找到了</string-array>标签，表示需要读取的string-array标签已经结束
                                        if ("string-array".equalsIgnoreCase(flagEndTag)) {
                                            // The list is stored only when </string-array> is
                                            // reached. This break is the only way out of the loop;
                                            // a document that ends early makes nextTag throw into
                                            // the catch.
                                            AppInfo.getInstance().putStringArray(key, strList);
                                            break;
                                        } else {
                                            // 找下一个tag
                                            pullParser.nextTag();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            // Only the source actually used by the chosen branch is non-null and needs closing.
            try {
                if (stringReader != null) {
                    stringReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                ErrorUtils.printExceptionInfo(e);
            }
        }


    }

    private static String readAsset(Context context, String fileName) {

        // Any failure, including a missing asset, leaves result empty, and parseXml treats that as
        // nothing to load.
        String result = "";
        try (InputStream is = context.getResources().getAssets().open(fileName)) {
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }
}
