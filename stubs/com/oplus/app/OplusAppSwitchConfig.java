// Stand-in for the device maker's app-switch service (com.oplus.app): this device reports no app switches.
package com.oplus.app;

import java.util.ArrayList;
import java.util.List;

/** Which apps (type 2: packages) an observer watches. */
public class OplusAppSwitchConfig {
    public final List<String> packages = new ArrayList<>();

    public void addAppConfig(int type, List<String> names) {
        packages.addAll(names);
    }
}
