/*
 * A parcelable command that stores a checkbox state into the root's data store as a numeric
 * variable. The key names the variable; nothing happens when root is null, and no delayed command
 * is returned.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import widget.fullscreen.DoubleVariable

data class CheckBoxResponseCommand(val key: String, val checked: Boolean) : WidgetCommand,
    Parcelable {
    override fun execute2(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int
    ): DelayedCommand? {
        if (root != null) {
            // The variable is built against the root's data store so the value written below lands
            // there.
            val variable = DoubleVariable(key, "checked", root.dataStore, false)
            WeLog.debug("CheckBoxResponseCommand", "key=$key value = $checked")
            // Checked becomes 1.0 and unchecked 0.0, the numeric form the data store holds.
            val value: Double = if (checked) 1.0 else 0.0
            variable.setDouble(value)
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(key)
        // The boolean is written as an int, 1 or 0.
        out.writeInt(if (checked) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<CheckBoxResponseCommand> {
        override fun createFromParcel(parcel: Parcel): CheckBoxResponseCommand {
            // Any non-zero int reads back as checked.
            return CheckBoxResponseCommand(parcel.readString()!!, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CheckBoxResponseCommand?> {
            return arrayOfNulls(size)
        }
    }
}
