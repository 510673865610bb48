/*
 * A function object whose every call returns CwpManager.getInstance().
 */
package com.heytap.colorfulengine.wallpaper

internal object DefaultInstanceInitializer : () -> CwpManager {

    override fun invoke(): CwpManager {
        return CwpManager.getInstance()
    }
}
