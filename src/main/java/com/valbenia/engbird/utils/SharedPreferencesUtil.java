/*
 * Static helpers that read and write typed values, or remove keys, in one private
 * SharedPreferences file, plus public key names for device settings and a rating flag. Every
 * method first makes sure the cached handle exists. Then it either reads with a default or writes
 * through a fresh editor with apply(). No separate setup call is needed before any method.
 */
package com.valbenia.engbird.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one process-wide handle to the "valbenia_config" file. The first call creates it from its
 * Context; later calls ignore their Context.
 */
public class SharedPreferencesUtil {

    // 配置文件名称
    private static String SP_NAME = "valbenia_config";

    /**
     * Null until a method first runs, and never reset after that.
     */
    private static SharedPreferences sharedPreferences;

    // Store
    public static String TEMP_UNIT_IBSTH3 = "temp_unit_ibsth3";
    /**
     * All keys share the one file, so two constants with the same text would read and write the
     * same stored value.
     */
    public static String TIME_INTERVAL_IBSTH3 = "time_interval_ibsth3";

    public static String TEMP_UNIT_IVC001W = "temp_unit_ivc001w";
    public static String RUN_STATE_IVC001W = "run_state_ivc001w";

    public static String TIME_INTERVAL_IBSP02RW = "time_interval_ibsp02rw";

    // 谷歌商店评分
    public static String GOOGLE_STORE_RATING = "google_store_rating";

    /**
     * The value is unboxed, so a null Boolean throws a NullPointerException.
     */
    public static void putBoolean(Context context, String key, Boolean value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // apply() updates the in-memory copy at once, so a following get sees the new value; the
        // disk write happens in the background and reports no failure.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, Boolean defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // Returns defValue when the key is absent. A key that was stored with a different type
        // throws a ClassCastException.
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // The default may be null, so callers can get null back for a missing key.
        return sharedPreferences.getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences.getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences.getLong(key, defValue);
    }

    public static void remove(Context context, String key) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // Removing a key that is not there leaves the file unchanged.
        sharedPreferences.edit().remove(key).apply();
    }
}
