/*
 * Variant of CwpAidlService that hands out its binder only on platform versions below Android Q;
 * newer devices get no interface.
 */
package com.heytap.colorfulengine.wallpaper;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.common.LogUtils;

/**
 * 自定义壁纸通信服务类，用于接收和调用客户端发过来的方法
 */
public class CwpCompatAidlService extends CwpAidlService {
    @Override
    public IBinder onBind(Intent intent) {
        // API levels below 29 bind normally through the parent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return super.onBind(intent);
        }
        LogUtils.error("CwpCompatAIDLService", "onBind. Only Android P and below are supported!");
        // Returning null leaves binding clients without an interface.
        return null;
    }
}
