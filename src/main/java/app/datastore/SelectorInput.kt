/*
 * Holds a selection input, made up of the chosen value, its valueIndex and the NamedValue choices,
 * and parcels it for Android. uiStyle defaults to "dialogList". writeToParcel writes the choices
 * as a count followed by each entry, and the nested creator reads them back in that order.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class SelectorInput(
    override val id: Int,
    override val alias: String?,
    open val innerIndex: Int = 0,
    override val type: String,
    override val name: String,
    override val value: Any,
    val valueIndex: Int = 0,
    val items: List<NamedValue>,
    override val present: PresentType = PresentType.SELECTOR,
    val uiStyle: String? = "dialogList",
) : BaseInput() {

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(alias)
        out.writeInt(innerIndex)
        out.writeString(type)
        out.writeString(name)
        // writeValue tags the value with its type. The reader restores it with SelectorInput's
        // class loader and asserts non-null, which matches the non-null property.
        out.writeValue(value)
        out.writeInt(valueIndex)
        out.writeInt(items.size)
        // Each NamedValue writes itself inline with no length of its own, so the reader must read
        // each one in full before the next.
        items.forEach { it.writeToParcel(out, flags) }
        out.writeString(present.name)
        // uiStyle may be null, and readString brings back null for it.
        out.writeString(uiStyle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelectorInput> = SelectorInputCreator()
    }

    class SelectorInputCreator : Parcelable.Creator<SelectorInput> {
        override fun createFromParcel(parcel: Parcel): SelectorInput = SelectorInput(
            id = parcel.readInt(),
            alias = parcel.readString(),
            innerIndex = parcel.readInt(),
            type = parcel.readString()!!,
            name = parcel.readString()!!,
            value = parcel.readValue(SelectorInput::class.java.classLoader)!!,
            valueIndex = parcel.readInt(),
            items = mutableListOf<NamedValue>().apply {
                // The count written ahead of the items sets the number of entries to read; a count
                // of 0 gives an empty list.
                val size = parcel.readInt()
                repeat(size) {
                    add(NamedValue.CREATOR.createFromParcel(parcel))
                }
            },
            present = PresentType.valueOf(parcel.readString()!!),
            uiStyle = parcel.readString(),
        )

        override fun newArray(size: Int): Array<SelectorInput?> = arrayOfNulls(size)
    }
}
