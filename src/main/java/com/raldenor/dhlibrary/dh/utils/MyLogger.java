/*
 * Writes to Android's Log through a single static threshold: each method prints only when
 * LOG_LEVEL is at least its own level. The one-argument overloads pass the fixed class tag to the
 * two-argument forms.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.util.Log;

public class MyLogger {

    private static final String TAG="TianXilibMaster";
    public static int ERROR = 1;
    public static int WARN = 2;
    public static int INFO = 3;
    public static int DEBUG = 4;
    public static int VERBOS = 5;
    /**
     * The default VERBOS lets all five levels through.
     */
    private static int LOG_LEVEL = VERBOS;
    /**
     * The value is not checked; anything at 0 or below silences every level, including e.
     */
    public static void setLogLevel(int level){
        LOG_LEVEL=level;
    }

    /**
     * A message is printed only when LOG_LEVEL is at least that method's level.
     * Lowering it with setLogLevel silences levels from the highest number down.
     */
    public static void e(String TAG,String msg){
        if(LOG_LEVEL>=ERROR){
            Log.e(TAG,msg);
        }
    }

    public static void w(String TAG,String msg){
        if(LOG_LEVEL>=WARN){
            Log.w(TAG,msg);
        }
    }
    public static void i(String TAG,String msg){
        if(LOG_LEVEL>=INFO){
            Log.i(TAG,msg);
        }
    }
    public static void d(String TAG,String msg){
        if(LOG_LEVEL>=DEBUG){
            Log.d(TAG,msg);
        }
    }
    public static void v(String TAG,String msg){
        if(LOG_LEVEL>=VERBOS){
            Log.v(TAG,msg);
        }
    }

    /**
     * The parameter named TAG in the two-argument methods hides this field, so these overloads
     * supply the class-wide tag.
     */
    public static void e(String msg){
        e(TAG,msg);
    }
    public static void w(String msg){
        w(TAG,msg);
    }
    public static void i(String msg){
        i(TAG,msg);
    }
    public static void d(String msg){
        d(TAG,msg);
    }
    public static void v(String msg){
        v(TAG,msg);
    }


}
