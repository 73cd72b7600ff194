/*
 * Converts between base64 text, Bitmaps and files using Android's Base64 with DEFAULT flags, which
 * wrap encoded output into lines. The two bitmap methods are instance methods and the two file
 * methods are static. Most failures are logged with printStackTrace and reported as a null or
 * false result. Bad base64 given to base64ToFile is the exception, since it is decoded outside the
 * try.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64BitmapUtil {
    /**
     * string转成bitmap
     *
     * @param string base64的字符串
     */
    public Bitmap stringtoBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        // An invalid base64 string is caught here, and bytes that are not a decodable image give
        // null from decodeByteArray; either way the method returns null.
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 图片转成string
     *
     * @param bitmap 图片
     */
    public String bitmaptoString(Bitmap bitmap) {
        // 将Bitmap转换成字符串
        String string = null;
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        byte[] bytes = bStream.toByteArray();
        string = Base64.encodeToString(bytes, Base64.DEFAULT);
        return string;
    }

    /**
     * 将file文件转为base64
     *
     * @param pic 文件路径
     * @return
     */
    public static String fileToBase64(String pic) {
        String rs = null;
        if (TextUtils.isEmpty(pic)) {
            return null;
        }
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(pic);
            // Sizes the buffer from available() and fills it with a single read before encoding
            // it; an empty path returns null before any file is opened.
            data = new byte[in.available()];
            in.read(data);
            rs = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

    /**
     * 将base64转为file文件
     *
     * @param ImgStr base64的字符串
     * @param path   文件路径
     * @return
     */
    public static boolean base64ToFile(String ImgStr, String path) {// 对字节数组字符串进行Base64解码并写入文件
        byte[] bytes = Base64.decode(ImgStr, Base64.DEFAULT); // 解码
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {
                bytes[i] += 256;
            }
        }
        // 写入文件
        OutputStream out = null;
        // Returns true only after write, flush and close all succeed; a path that cannot be
        // opened, or any other IOException, leads to false.
        try {
            out = new FileOutputStream(path);
            out.write(bytes);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            RaldenorHelper.close(out);
        }

        return false;
    }
}
