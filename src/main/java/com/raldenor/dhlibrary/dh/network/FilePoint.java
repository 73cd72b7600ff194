/*
 * Pairs a resource name with its storage place. The URL and the default path are both derived from
 * the name each time they are requested.
 */
package com.raldenor.dhlibrary.dh.network;

import com.raldenor.dhlibrary.dh.utils.MyMD5Util;
import com.raldenor.dhlibrary.dh.utils.MyResourceHelper;

import java.io.File;

/**
 * One resource to download: its name on the CDN and the file it is saved to.
 */
public class FilePoint {
    private final String mResName;
    private final String mFilePath;

    public FilePoint(String resName, String filePath) {
        mResName = resName;
        mFilePath = filePath;
    }

    public String getResName() {
        return mResName;
    }

    public String getUrl() {
        return MyResourceHelper.getResUrl(mResName);
    }

    /**
     * Without a given path the resource is kept under its MD5 name in the resource folder.
     */
    public String getFilePath() {
        // For example, a resource with no given path is saved as <resource folder>/<MD5 of its
        // name>, so the same name always maps to the same file.
        if (mFilePath != null) {
            return mFilePath;
        }
        return new File(MyResourceHelper.getResourcePath(), MyMD5Util.getStrMD5(mResName)).getPath();
    }
}
