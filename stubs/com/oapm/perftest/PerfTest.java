// Stand-in for the maker's performance test SDK (com.oapm.perftest.PerfTest): leak watching belongs to
// its test builds, so here an object handed in is only remembered weakly.
package com.oapm.perftest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PerfTest {
    private static final List<WeakReference<Object>> WATCHED = new ArrayList<>();

    private PerfTest() {
    }

    public static synchronized void leakWatch(Object object) {
        WATCHED.add(new WeakReference<>(object));
    }
}
