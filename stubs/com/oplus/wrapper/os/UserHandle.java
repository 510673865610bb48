// Stand-in for the device maker's system-API wrapper (com.oplus.wrapper.os.UserHandle, part of its
// ROM): hands on to android.os.UserHandle.
package com.oplus.wrapper.os;

public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
