/*
 * Wraps a list of widget commands so the whole list can cross a parcel boundary. The count is
 * written first, then each command as a nested parcelable, and createFromParcel reads them back in
 * the same order.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable

class CommandList(commands: ArrayList<WidgetCommand>) : Parcelable {
    val commands: ArrayList<WidgetCommand> = commands

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The leading count tells createFromParcel how many entries to read.
        out.writeInt(commands.size)
        for (cmd in commands) {
            out.writeParcelable(cmd, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CommandList> {
        override fun createFromParcel(parcel: Parcel): CommandList {
            val size: Int = parcel.readInt()
            val commands = ArrayList<WidgetCommand>(size)
            for (i in 0 until size) {
                // CommandList's class loader resolves each concrete command class; a null entry
                // throws.
                commands.add(parcel.readParcelable<WidgetCommand>(CommandList::class.java.getClassLoader())!!)
            }
            return CommandList(commands)
        }

        override fun newArray(size: Int): Array<CommandList?> {
            return arrayOfNulls(size)
        }
    }

}
