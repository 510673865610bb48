// Stand-in for the device maker's OS build information (com.oplus.os.OplusBuild, part of its ROM):
// reads the same system properties; a device without them reports 0.
package com.oplus.os;

import android.os.SystemProperties;

public class OplusBuild {
    public static class VERSION {
        public static final int SDK_VERSION = SystemProperties.getInt("ro.build.version.oplus.api", 0);
        public static final int SDK_SUB_VERSION = SystemProperties.getInt("ro.build.version.oplus.sub_api", 0);
    }

    public static int getOplusOSVERSION() {
        return SystemProperties.getInt("ro.build.version.oplusrom.code", 0);
    }
}
