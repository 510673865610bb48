/*
 * Parses JSON text into an instance of a given class with a new Gson for each call. On failure it
 * logs the input and the error message.
 */
package util;

import com.google.gson.Gson;

import app.common.LogUtils;

/**
 * Gson工具类
 */

public class GsonUtil {

    // JSON字符串转对象，失败时返回null
    public static <T> T fromJson(String json, Class<T> clazz) {
        T t = null;
        try {
            t = new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.debug("fromJson err ", json);
            LogUtils.error("GsonUtil", e.getMessage());
        }
        return t;
    }


}
