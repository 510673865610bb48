// Stand-in for the maker's Osense SDK client (com.oplus.osense.OsenseResEventClient), a system service that delays freezing the process; here it keeps the requests itself.
package com.oplus.osense;

import android.content.Context;

import com.oplus.osense.task.FreezeDelayCallback;

import java.util.HashMap;
import java.util.Map;

public class OsenseResEventClient {
    private static final OsenseResEventClient INSTANCE = new OsenseResEventClient();
    private final Map<Integer, FreezeDelayCallback> requests = new HashMap<>();
    private int nextId = 1;

    public static OsenseResEventClient getInstance() {
        return INSTANCE;
    }

    public synchronized void requestFreezeDelay(Context context, String reason, FreezeDelayCallback callback) {
        int id = nextId++;
        requests.put(id, callback);
        callback.delayInfo(id, 0L, 0);
    }

    public synchronized void cancelFreezeDelay(Context context, int requestId) {
        FreezeDelayCallback callback = requests.remove(requestId);
        if (callback != null) {
            callback.cancelInfo(requestId, 0);
        }
    }
}
