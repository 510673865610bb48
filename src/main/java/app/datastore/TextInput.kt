/*
 * Holds a text input with its value, a limitNum, an XML value string and an optional uiStyle, and
 * parcels it for Android. writeToParcel and the nested creator handle the same fields in the same
 * order.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class TextInput(
    override val id: Int,
    override val alias: String?,
    open val innerIndex: Int = 0,
    override val type: String,
    override val name: String,
    override val value: Any,
    val limitNum: Int,
    override val present: PresentType = PresentType.TEXT,
    val valueInXml: String = "",
    val uiStyle: String?
) : BaseInput() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(alias)
        out.writeInt(innerIndex)
        out.writeString(type)
        out.writeString(name)
        // The value is written with a type tag and read back using TextInput's class loader.
        out.writeValue(value)
        out.writeInt(limitNum)
        out.writeString(present.name)
        // valueInXml is read with a non-null assertion, while uiStyle, written after it, may come
        // back null.
        out.writeString(valueInXml)
        out.writeString(uiStyle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextInput> = TextInputCreator()
    }

    class TextInputCreator : Parcelable.Creator<TextInput> {
        /**
         * Each read must line up with the writes in writeToParcel. If a field is added or
         * reordered on one side and not the other, every later field is read from the wrong
         * position.
         */
        override fun createFromParcel(parcel: Parcel): TextInput = TextInput(
            id = parcel.readInt(),
            alias = parcel.readString(),
            innerIndex = parcel.readInt(),
            type = parcel.readString()!!,
            name = parcel.readString()!!,
            value = parcel.readValue(TextInput::class.java.classLoader)!!,
            limitNum = parcel.readInt(),
            present = PresentType.valueOf(parcel.readString()!!),
            valueInXml = parcel.readString()!!,
            uiStyle = parcel.readString()
        )

        override fun newArray(size: Int): Array<TextInput?> = arrayOfNulls(size)
    }
}
