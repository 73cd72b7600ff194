/*
 * Stand-in for the maker's analytics SDK (com.yingxiong.recordsdk): records each event as one
 * JSON line in the log under the tag "RecordSDK".
 */
package com.yingxiong.recordsdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class RecordSDK {
    private static final RecordSDK sInstance = new RecordSDK();

    public static RecordSDK getInstance() {
        return sInstance;
    }

    public void toRecordAction(Map<String, String> map) {
        Log.i("RecordSDK", new JSONObject(map).toString());
    }
}
