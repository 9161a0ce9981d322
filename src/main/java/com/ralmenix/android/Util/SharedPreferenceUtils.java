/*
 * Reads and writes single string and boolean values in one private preference file; each call
 * looks the file up again from the context it is given.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmenix.android.constant.IConstants;

/**
 * 读写应用的偏好文件 IConstants.PREFERENCE_NAME（"RoomBa"）
 */
public class SharedPreferenceUtils {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(IConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        // commit() writes synchronously and blocks the calling thread until the value is stored,
        // so a later read sees it at once.
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }
}
