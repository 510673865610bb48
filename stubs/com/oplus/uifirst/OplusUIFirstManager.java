// Stand-in for the maker's UI-first thread scheduler (com.oplus.uifirst.OplusUIFirstManager): the
// device scheduler is not present here, so the hints are accepted and dropped.
package com.oplus.uifirst;

public final class OplusUIFirstManager {
    private static final OplusUIFirstManager INSTANCE = new OplusUIFirstManager();

    private OplusUIFirstManager() {
    }

    public static OplusUIFirstManager getInstance() {
        return INSTANCE;
    }

    public void setUxThreadValue(int pid, int tid, String value) {
    }

    public void notifyUiSwitched(String packageName, int state) {
    }
}
