/*
 * Folding mode counts as on only when the global setting holds 1; a missing setting reads as -1,
 * so off.
 */
package app.common

import android.content.Context
import android.provider.Settings

fun Context.isLargeScreen(): Boolean {
    return com.garberex.appcompat.dialog.a_2.b(this)
}

fun Context.isFoldingModeOn(): Boolean {
    val value = Settings.Global.getInt(contentResolver, "oplus_system_folding_mode", -1)
    return value == 1
}
