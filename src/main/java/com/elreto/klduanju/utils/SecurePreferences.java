package com.elreto.klduanju.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store: one SharedPreferences file shared by the string, json and token
 * calls (same keys, so any of their remove calls clears a key) and the primitive calls. Before
 * init, reads give the default or null and writes are dropped. A value stored under another type
 * reads as the default.
 */
public final class SecurePreferences {
    private static final String PREFS_NAME = "elreto_secure_preferences";
    private static volatile SharedPreferences prefs;

    private SecurePreferences() {
    }

    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean isInited() {
        return prefs != null;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs == null ? defValue : prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        try {
            return prefs == null ? defValue : prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        try {
            return prefs == null ? defValue : prefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static void putLong(String key, long value) {
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public static void removeLong(String key) {
        remove(key);
    }

    public static String getString(String key, String defValue) {
        try {
            return prefs == null ? defValue : prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public static void removeString(String key) {
        remove(key);
    }

    public static void saveJsonStr(String key, String json) {
        putString(key, json);
    }

    public static String getJsonStr(String key) {
        return getString(key, null);
    }

    public static void saveToken(String key, String token) {
        putString(key, token);
    }

    public static String getToken(String key) {
        return getString(key, null);
    }

    public static void removeToken(String key) {
        remove(key);
    }

    private static void remove(String key) {
        if (prefs != null) prefs.edit().remove(key).apply();
    }
}
