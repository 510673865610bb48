// Stand-in for the device maker's app-switch service (com.oplus.app): this device reports no app switches.
package com.oplus.app;

/** The app or activity that switched. */
public class OplusAppEnterInfo {
    public String targetName;
}
