/*
 * Holds a single static lookup of the Oplus SDK version, and the private constructor keeps
 * INSTANCE the only object.
 */
package app.file;

import android.os.Build;

import com.oplus.os.OplusBuild;

/**
 * 获取 Oplus SDK 版本：系统 API 高于 31 时读取 OplusBuild，否则返回 0
 */
public final class OplusSdkVersion {
    public static final OplusSdkVersion INSTANCE = new OplusSdkVersion();

    public static int getSdkVersion() {
        // Only API 32 and later qualify; level 31 itself returns 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            return OplusBuild.VERSION.SDK_VERSION;
        } else {
            return 0;
        }
    }

    private OplusSdkVersion() {
    }
}
