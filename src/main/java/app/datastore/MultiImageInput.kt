/*
 * Holds one multi-image input: its current image strings, an origin list, an output size and a max
 * count, and it can cross process or activity boundaries as a Parcel. All properties are val, so
 * withOrigin and withValue return changed copies instead of mutating. writeToParcel and
 * createFromParcel must walk the fields in the same order, because a Parcel holds only values and
 * no field names.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class MultiImageInput(override val id: Int,
                           override val alias: String?,
                           val innerIndex: Int = 0,
                           override val type: String = "",
                           override val name: String = "",
                           override val value: List<String> = emptyList(),
                           override val present: PresentType = PresentType.MULTIIMG,
                           val outputX: Int = 200,
                           val outputY: Int = 200,
                           val max: Int = 0,
                           val origin: List<String> = emptyList()
) : BaseInput(){

    fun withOrigin(newOrigin: List<String>): MultiImageInput {
        return copy(origin = newOrigin)
    }

    fun withValue(newValue: List<String>): MultiImageInput {
        return copy(value = newValue)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(alias)
        out.writeInt(innerIndex)
        out.writeString(type)
        out.writeString(name)
        out.writeStringList(value)
        // The enum is stored by its constant name, so createFromParcel needs the same PresentType
        // constant to exist, or valueOf throws IllegalArgumentException.
        out.writeString(present.name)
        out.writeInt(outputX)
        out.writeInt(outputY)
        out.writeInt(max)
        out.writeStringList(origin)
    }

    companion object CREATOR : Parcelable.Creator<MultiImageInput> {
        /**
         * Only alias is read as nullable; the other strings and lists are non-null properties on
         * the writing side, so the non-null asserts hold for parcels made by writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): MultiImageInput {
            return MultiImageInput(
                id = parcel.readInt(),
                alias = parcel.readString(),
                innerIndex = parcel.readInt(),
                type = parcel.readString()!!,
                name = parcel.readString()!!,
                value = parcel.createStringArrayList()!!,
                present = PresentType.valueOf(parcel.readString()!!),
                outputX = parcel.readInt(),
                outputY = parcel.readInt(),
                max = parcel.readInt(),
                origin = parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<MultiImageInput?> {
            return arrayOfNulls(size)
        }
    }

}
