// Stand-in for the maker's UI-first scheduler (com.oplus.uifirst.OplusUIFirstManager), a system service that raises thread priority; here it keeps the values set.
package com.oplus.uifirst;

import java.util.HashMap;
import java.util.Map;

public class OplusUIFirstManager {
    private static final OplusUIFirstManager INSTANCE = new OplusUIFirstManager();
    private final Map<Integer, String> uxValues = new HashMap<>();
    private String switchedPackage;
    private int switchedState;

    public static OplusUIFirstManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setUxThreadValue(int pid, int tid, String value) {
        uxValues.put(tid, value);
    }

    public synchronized void notifyUiSwitched(String packageName, int state) {
        switchedPackage = packageName;
        switchedState = state;
    }
}
