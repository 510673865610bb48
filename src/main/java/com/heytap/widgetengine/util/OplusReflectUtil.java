/*
 * Calls a static method by name through reflection, choosing its parameter types from the runtime
 * types of the arguments. It returns null when the name is empty, the class is null, or the lookup
 * or call fails.
 */
package com.heytap.widgetengine.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class OplusReflectUtil {
    /**
     * Boxed numbers and booleans map to primitive types, so invokeStatic(C, "m", 5, "x") looks up
     * m(int, String). A null argument or any unlisted type is treated as String, and a subclass of
     * Context, Drawable or PackageManager maps to that base class.
     */
    private static Class<?> typeOfValue(Object value) {
        Class<?> cls = String.class;
        if (value instanceof Integer) {
            cls = Integer.TYPE;
        } else if (value instanceof Long) {
            cls = Long.TYPE;
        } else if (value instanceof Float) {
            cls = Float.TYPE;
        } else if (value instanceof Boolean) {
            cls = Boolean.TYPE;
        } else if (value instanceof Double) {
            cls = Double.TYPE;
        } else if (value instanceof String[]) {
            cls = String[].class;
        } else if (value instanceof int[]) {
            cls = int[].class;
        } else if (value instanceof long[]) {
            cls = long[].class;
        } else if (value instanceof float[]) {
            cls = float[].class;
        } else if (value instanceof double[]) {
            cls = double[].class;
        } else if (value instanceof boolean[]) {
            cls = boolean[].class;
        } else if (value instanceof Context) {
            cls = Context.class;
        } else if (value instanceof Drawable) {
            cls = Drawable.class;
        } else if (value instanceof PackageManager) {
            cls = PackageManager.class;
        }
        return cls;
    }

    public static Object invokeStatic(Class cls, String methodName, Object... args) {
        Object result;
        if (TextUtils.isEmpty(methodName) || cls == null) {
            return null;
        }
        Object returnValue = null;
        try {
            if (args != null) {
                int length = args.length;
                Class<?>[] paramTypes = new Class[length];
                for (int i = 0; i < length; i++) {
                    paramTypes[i] = typeOfValue(args[i]);
                }
                // getDeclaredMethod only finds methods declared on cls itself with exactly these
                // parameter types, and invoke with a null receiver needs a static method.
                Method declaredMethod = cls.getDeclaredMethod(methodName, paramTypes);
                result = returnValue;
                if (declaredMethod != null) {
                    result = declaredMethod.invoke(null, args);
                }
            } else {
                result = cls.getDeclaredMethod(methodName, new Class[0]).invoke(null, new Object[0]);
            }
            returnValue = result;
        } catch (Exception e) {
            WeLog.error("OplusReflectUtil", "processStaticFun : " + e.getMessage());
        }
        return returnValue;
    }
}
