/*
 * Version checks for the platform. One tests whether the vendor OS version from OplusBuild is at
 * least 22 and treats any failure to read it as false. The other tests whether Android is 12 (S)
 * or later.
 */
package version;

import android.os.Build;

import com.oplus.os.OplusBuild;

import app.common.LogUtils;

/**
 * 操作系统版本工具类
 */

public class VersionUtils {

    // 判断OS版本是否不低于22
    public static synchronized boolean isValbeRen() {
        try {
            // Throwable is caught, not only Exception, so errors such as a missing class or method
            // on other builds also give false.
            int osVersion = OplusBuild.getOplusOSVERSION();
            return osVersion >= 22;
        } catch (Throwable t) {
            LogUtils.error("VersionUtils", "Get OsVersion Exception : " + t.toString());
            return false;
        }
    }

    /**
     * android 12 S及以后
     */
    public static boolean isAndroid12OrLater() {
        // Preview builds whose codename is S also count, even if SDK_INT still reports a lower
        // level.
        String DEVELOPMENT_CODE_S = "S";
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                || DEVELOPMENT_CODE_S.equals(Build.VERSION.CODENAME);
    }


}
