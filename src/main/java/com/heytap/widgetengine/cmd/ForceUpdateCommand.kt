/*
 * A parcelable command that only carries a tag. Its execute2 logs a debug line and returns null,
 * changing no state, and the tag is the only field written to and read from the parcel.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog

data class ForceUpdateCommand(val tag: String) : WidgetCommand, Parcelable {
    override fun execute2(
            context: RenderContext,
            root: ScreenElementRoot?,
            appWidgetId: Int
    ): DelayedCommand? {
        WeLog.debug("Command", "ForceUpdateCommand execute")
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(tag)
    }

    companion object CREATOR : Parcelable.Creator<ForceUpdateCommand> {
        override fun createFromParcel(parcel: Parcel): ForceUpdateCommand {
            // The tag must be non-null in the parcel, or this read throws.
            return ForceUpdateCommand(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ForceUpdateCommand?> {
            return arrayOfNulls(size)
        }
    }
}
