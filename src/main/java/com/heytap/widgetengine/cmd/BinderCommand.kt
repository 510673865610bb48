/*
 * A parcelable widget command that releases the shared CommonDataRepository instance for the
 * render context when its command string is exactly "refresh"; any other string does nothing.
 * execute2 never returns a follow-up delayed command.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.ScreenElementRoot

data class BinderCommand(val command: String, val widgetId: Int) : WidgetCommand, Parcelable {


    override fun execute2(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int
    ): DelayedCommand? {
        if ("refresh" == command) {
            CommonDataRepository.getOrCreateInstance(context).release()
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(command)
        out.writeInt(widgetId)
    }

    companion object CREATOR : Parcelable.Creator<BinderCommand> {
        override fun createFromParcel(parcel: Parcel): BinderCommand {
            // Fields are read back in the order writeToParcel wrote them, command then widgetId; a
            // null command string throws here.
            return BinderCommand(parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<BinderCommand?> {
            return arrayOfNulls(size)
        }
    }
}
