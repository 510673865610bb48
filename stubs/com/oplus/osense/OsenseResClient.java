// Stand-in for the maker's Osense SDK resource client (com.oplus.osense.OsenseResClient), a system scheduler service that boosts key threads; here it keeps the reported threads and held resources.
package com.oplus.osense;

import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OsenseResClient {
    private static final Map<Class<?>, OsenseResClient> CLIENTS = new HashMap<>();
    private final Map<Integer, String> keyThreads = new HashMap<>();
    private final Set<Integer> resources = new HashSet<>();

    public static synchronized OsenseResClient get(Class<?> owner) {
        OsenseResClient client = CLIENTS.get(owner);
        if (client == null) {
            client = new OsenseResClient();
            CLIENTS.put(owner, client);
        }
        return client;
    }

    public synchronized void reportKeyThread(String name, int tid, int eventId, Bundle extra) {
        keyThreads.put(tid, name);
    }

    public synchronized void removeKeyThread(int tid, Bundle extra) {
        keyThreads.remove(tid);
    }

    public synchronized void requestSysResource(int eventId, Bundle extra) {
        resources.add(eventId);
    }

    public synchronized void releaseSysResource(int eventId) {
        resources.remove(eventId);
    }
}
