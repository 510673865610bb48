/*
 * Looks up a class's declared fields and methods. On Android Q and later, it passes the lookup to
 * native methods from the "reflect" library. On older versions, it calls Class's own
 * getDeclaredField or getDeclaredMethod through reflection on Class.class, with clazz as the
 * receiver. Callers get a Field or Method either way.
 */
package com.heytap.unified.wallpaper.helper;

import android.os.Build;

import androidx.annotation.Keep;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Keep
public class NativeReflection {

    static {
        // The native methods below can't be called until this library is loaded, which happens
        // when the class is first initialised.
        System.loadLibrary("reflect");
    }
    public static native Method nativeGetMethod(Object clazz, String methodName, Class<?>[] parameterTypes);

    public static native Method nativeGetDeclaredMethod(Object clazz, String methodName, Class<?>[] parameterTypes);

    public static native Field nativeGetDeclaredField(Object clazz, String fieldType);

    public static Field getDeclaredField(Class<?> clazz, String fieldType) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return nativeGetDeclaredField(clazz, fieldType);
        } else {
            // If the field is missing, Method.invoke throws an InvocationTargetException that
            // wraps the NoSuchFieldException.
            return (Field) Class.class.getMethod("getDeclaredField", String.class).invoke(clazz, fieldType);
        }
    }

    public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return nativeGetDeclaredMethod(clazz, methodName, parameterTypes);
        } else {
            return (Method) Class.class.getMethod("getDeclaredMethod", String.class, Class[].class).invoke(clazz, methodName, parameterTypes);
        }
    }


}
