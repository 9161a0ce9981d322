/*
 * Converts objects to and from JSON text through one Gson instance, created once when the class
 * loads.
 */
package com.ralmenix.android.Util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * JSON 文本转成 cls 类型的对象
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
