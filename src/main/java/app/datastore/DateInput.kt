/*
 * Parcelable record for a date input that holds a Long value, a pattern string and a select
 * number, and shows as PresentType.DATE by default. writeToParcel writes the fields in a fixed
 * order, and createFromParcel reads them back in that same order, so the two must always change
 * together.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

/**
 * desc: 日历控件
 */
data class DateInput(
    override val id: Int,
    override val alias: String?,
    val innerIndex: Int = 0,
    override val type: String,
    override val name: String,
    override val value: Long,
    val pattern: String,
    val select: Int,
    override val present: PresentType = PresentType.DATE,
    ) : BaseInput(), Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(alias)
        parcel.writeInt(innerIndex)
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeLong(value)
        parcel.writeString(pattern)
        parcel.writeInt(select)
        // The enum is stored by its name, so renaming a PresentType constant breaks any parcel
        // written before the rename.
        parcel.writeString(present.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DateInput> {
        /**
         * Only alias may be null here. A null type, name, pattern or present makes !! throw
         * NullPointerException, and an unknown present name makes valueOf throw
         * IllegalArgumentException.
         */
        override fun createFromParcel(parcel: Parcel) = DateInput(
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt(),
            PresentType.valueOf(parcel.readString()!!)
        )

        override fun newArray(size: Int): Array<DateInput?> {
            return arrayOfNulls(size)
        }
    }


}
