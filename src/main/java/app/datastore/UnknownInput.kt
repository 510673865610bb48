/*
 * Fallback input whose defaults are empty strings, index 0 and PresentType.UNKNOW, sent through a
 * Parcel with its value written untyped.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class UnknownInput(
    override val id: Int,
    override val alias: String? = null,
    val innerIndex: Int = 0,
    override val type: String = "",
    override val name: String = "",
    override val value: Any = "",
    override val present: PresentType = PresentType.UNKNOW,
) : BaseInput() {

    /**
     * Field order must match createFromParcel, and value goes through writeValue, so it must be a
     * type Parcel can write.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(alias);
        dest.writeInt(innerIndex);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeValue(value);
        dest.writeString(present.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Prints the spelling UnKnownInput, so log searches must use that form.
     */
    override fun toString(): String {
        return "UnKnownInput(id=$id, alias=$alias, innerIndex=$innerIndex, type=$type, name=$name, value=$value, present=$present)"
    }

    companion object CREATOR : Parcelable.Creator<UnknownInput> {
        override fun createFromParcel(parcel: Parcel): UnknownInput {
            // Only alias may read back as null; the value is rebuilt with this class's loader and
            // must not be null.
            return UnknownInput(
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readValue(UnknownInput::class.java.classLoader)!!,
                PresentType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<UnknownInput?> {
            return arrayOfNulls(size)
        }
    }
}
