/*
 * Carries one widget's uuid, cell size, title, entry name, editability and its list of inputs
 * through a Parcel. Only inputs is var, so that list can be swapped while the rest stays fixed.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class MutableWidgetData(val uuid: String,
                             val cellSize: String,
                             val title: String,
                             val entryName: String,
                             var inputs: List<BaseInput>,
                             val isEditable: Boolean): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uuid)
        out.writeString(cellSize)
        out.writeString(title)
        out.writeString(entryName)

        // Writing the count first tells createFromParcel how many readParcelable calls to make,
        // and an empty list writes just a zero.
        out.writeInt(inputs.size)
        for (input in inputs)
            // writeParcelable also records the class, so each BaseInput subtype comes back as
            // its own type.
            out.writeParcelable(input, flags)

        // Writing the Boolean as an int gives 1 or 0, and the read side turns any non-zero value
        // back into true.
        out.writeInt(if (isEditable) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<MutableWidgetData> {
        override fun createFromParcel(parcel: android.os.Parcel): MutableWidgetData {

            val uuid = parcel.readString()!!
            val cell = parcel.readString()!!
            val title = parcel.readString()!!
            val entry = parcel.readString()!!

            // Reads follow the write order exactly: four strings, the count, that many inputs,
            // then the flag; the class loader is passed so each subtype recorded by
            // writeParcelable can be found.
            val size = parcel.readInt()
            // entries are kept as read, null included
            @Suppress("UNCHECKED_CAST")
            val inputs = MutableList(size) { _ ->  parcel.readParcelable<BaseInput>(MutableWidgetData::class.java.classLoader) } as MutableList<BaseInput>

            val editable = parcel.readInt() != 0

            return MutableWidgetData(uuid, cell, title, entry, inputs, editable)
        }

        override fun newArray(size: Int): Array<MutableWidgetData?> {
            return arrayOfNulls(size)
        }
    }
}
