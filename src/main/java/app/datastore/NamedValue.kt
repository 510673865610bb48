/*
 * Bundles a name, an alias and an arbitrary value as a Parcelable; the value goes through
 * Parcel.writeValue, so it must be a type Parcel can write.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class NamedValue(val name: String, val value: Any, val alias: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeValue(value)
        dest.writeString(alias)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Prints under the label Item, not the class name.
     */
    override fun toString(): String {
        return "Item(name=$name, value=$value, alias=$alias)"
    }

    companion object CREATOR : Parcelable.Creator<NamedValue> {
        override fun createFromParcel(parcel: Parcel): NamedValue {
            // readValue uses this class's loader to rebuild the value, and the !! rejects a null.
            return NamedValue(parcel.readString()!!, parcel.readValue(NamedValue::class.java.classLoader)!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NamedValue?> {
            return arrayOfNulls(size)
        }
    }
}
