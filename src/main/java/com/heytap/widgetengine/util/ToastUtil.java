/*
 * Shows short toast messages from any thread by posting to the main looper. It reuses one Toast
 * instance, so a new message replaces the previous text instead of queuing another toast.
 */
package com.heytap.widgetengine.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Description: 提示信息的工具类
 *
 */
@SuppressLint("ShowToast")
public class ToastUtil {
    /**
     * Created and used only inside the posted runnable, so only on the main thread.
     */
    private static Toast toast;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context, final String msg) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is captured so that the posted runnable and the cached toast do
        // not hold on to the caller's context.
        final Context appContext = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(msg);
                    toast.setDuration(Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });

    }
}
