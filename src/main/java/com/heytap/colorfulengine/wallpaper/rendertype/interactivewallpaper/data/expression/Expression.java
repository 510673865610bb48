/*
 * A base expression whose getValue returns zero unless a subclass overrides it.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression;

public class Expression {
    public float getValue() {
        return 0f;
    }
}
