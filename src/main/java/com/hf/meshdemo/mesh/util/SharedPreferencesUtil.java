package com.hf.meshdemo.mesh.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one SharedPreferences file that keeps the mesh id/key, factory id, log MAC and the saved
 * device, group and scene lists.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "meshdemo";
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void keepShared(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public static void keepShared(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    /**
     * null when the key is absent.
     */
    public static Integer queryIntValue(String key) {
        if (!sp.contains(key)) {
            return null;
        }
        return sp.getInt(key, 0);
    }

    public static String queryValue(String key) {
        return sp.getString(key, null);
    }

    public static void deleteAllValue() {
        sp.edit().clear().commit();
    }
}
