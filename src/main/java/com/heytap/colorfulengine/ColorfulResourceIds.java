/*
 * Holds a shared, publicly reachable array of integer resource identifiers with a single entry.
 */
package com.heytap.colorfulengine;

public final class ColorfulResourceIds {

    public static final int[] resourceIds = {
            0x7F0404D4
    };
}
