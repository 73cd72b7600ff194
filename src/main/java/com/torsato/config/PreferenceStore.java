/*
 * Stores and reads single values in one private SharedPreferences file, choosing the typed setter
 * or getter from the runtime class of the value or default. Writes run later on TaskExecutor and
 * commit there, so a read right after putPreference may still see the old value. Only String,
 * Integer, Boolean, Float and Long are handled.
 */
package com.torsato.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsato.error.ErrorUtils;

public class PreferenceStore {
    public static void putPreference(final Context context, final String key, final Object object) {
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    // The file name is rebuilt on each call and kept in the shared static field.
                    prefsName = TextHelper.decode("", TextHelper.getKey());
                    // A null object throws here and is logged, so nothing is written; any other
                    // unhandled type matches no branch and the commit stores no change.
                    String type = object.getClass().getSimpleName();
                    SharedPreferences preferences = context
                            .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    if ("String".equals(type)) {
                        editor.putString(key, (String) object);
                    } else if ("Integer".equals(type)) {
                        editor.putInt(key, (Integer) object);
                    } else if ("Boolean".equals(type)) {
                        editor.putBoolean(key, (Boolean) object);
                    } else if ("Float".equals(type)) {
                        editor.putFloat(key, (Float) object);
                    } else if ("Long".equals(type)) {
                        editor.putLong(key, (Long) object);
                    }

                    // commit blocks until the write finishes, but only this background task waits
                    // on it.
                    editor.commit();
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                }
            }
        });
    }

    public static Object getPreference(Context context, String key, Object defaultObject) {
        Object result = null;

        try {
            prefsName = TextHelper.decode("", TextHelper.getKey());
            // The default's class picks the getter, so it must be non-null and match the stored
            // type; a null default or a stored value of another type throws, is logged, and null
            // is returned.
            String type = defaultObject.getClass().getSimpleName();
            SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            if ("String".equals(type)) {
                result = preferences.getString(key, (String) defaultObject);
            } else if ("Integer".equals(type)) {
                result = preferences.getInt(key, (Integer) defaultObject);
            } else if ("Boolean".equals(type)) {
                result = preferences.getBoolean(key, (Boolean) defaultObject);
            } else if ("Float".equals(type)) {
                result = preferences.getFloat(key, (Float) defaultObject);
            } else if ("Long".equals(type)) {
                result = preferences.getLong(key, (Long) defaultObject);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

        // Null for unhandled default types or any failure, so callers must check before unboxing.
        return result;
    }

    /**
     * Shared by both methods and written from the executor thread and the caller's thread without
     * locking.
     */
    private static String prefsName;
}
