/*
 * Describes an image input, with output dimensions that default to 200x200, value and origin lists
 * and an XML value, and sends it through a Parcel. writeToParcel and the CREATOR mirror each other
 * field by field, so a field added or moved in one must change the same way in the other.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class ImageInput(
    override val id: Int,
    override val alias: String?,
    val innerIndex: Int = 0,
    override val type: String,
    override val name: String,
    override val value: String,
    val outputX: Int = 200,
    val outputY: Int = 200,
    override val present: PresentType = PresentType.IMG,
    val values: List<String> = emptyList(),
    val origin: List<String> = emptyList<String>(),
    val valueInXml: String = ""
) : BaseInput() {
    /**
     * Each with* helper returns a data-class copy with one field replaced and leaves this instance
     * unchanged.
     */
    fun withValue(newValue: String): ImageInput =
        this.copy(value = newValue)

    fun withValues(newValues: List<String>): ImageInput =
        this.copy(values = newValues)

    fun withOrigin(newOrigin: List<String>): ImageInput =
        this.copy(origin = newOrigin)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(alias)
        dest.writeInt(innerIndex)
        dest.writeString(type)
        dest.writeString(name)
        dest.writeString(value)
        dest.writeInt(outputX)
        dest.writeInt(outputY)
        // The enum is written by name and rebuilt with PresentType.valueOf, which throws
        // IllegalArgumentException if the name is not a current constant.
        dest.writeString(present.name)
        dest.writeStringList(values)
        dest.writeStringList(origin)
        dest.writeString(valueInXml)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageInput> {
        override fun createFromParcel(parcel: Parcel): ImageInput {
            // Reads in the order written; only alias may come back null, and a null in any other
            // string or list slot throws NullPointerException.
            return ImageInput(
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                PresentType.valueOf(parcel.readString()!!),
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ImageInput?> {
            return arrayOfNulls(size)
        }
    }
}
