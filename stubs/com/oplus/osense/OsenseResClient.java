// Stand-in for the maker's system resource scheduler client (com.oplus.osense.OsenseResClient): the
// device scheduler is not present here, so the hints are accepted and dropped.
package com.oplus.osense;

import android.os.Bundle;

public final class OsenseResClient {
    private OsenseResClient() {
    }

    public static OsenseResClient get(Class<?> caller) {
        return new OsenseResClient();
    }

    public void reportKeyThread(String threadName, int tid, int eventId, Bundle extra) {
    }

    public void removeKeyThread(int tid, Bundle extra) {
    }

    public void requestSysResource(int eventId, Bundle extra) {
    }

    public void releaseSysResource(int eventId) {
    }
}
