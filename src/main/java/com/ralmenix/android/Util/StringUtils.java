/*
 * Small string helpers; getString resolves resources through the context SmartHomeApplication
 * keeps.
 */
package com.ralmenix.android.Util;

import com.ralmenix.android.roomba.SmartHomeApplication;

public class StringUtils {

    /**
     * 按应用当前语言取字符串资源
     */
    public static String getString(int resId) {
        return SmartHomeApplication.context.getResources().getString(resId);
    }

    /**
     * null、空串或只有空白时为 true
     */
    public static boolean isBlank(String str) {
        // trim() drops surrounding whitespace, so "  " counts as blank.
        return str == null || str.trim().length() == 0;
    }
}
