// Stand-in for the device maker's system-API wrapper (com.oplus.wrapper.hardware.display.DisplayManager): the hidden display category that lists disabled displays too.
package com.oplus.wrapper.hardware.display;

public class DisplayManager {
    public static final String DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED = "android.hardware.display.category.ALL_INCLUDING_DISABLED";
}
