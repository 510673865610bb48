/*
 * Holds a goods-image input and carries it across Android Parcels. Its value is a list of nullable
 * (goodsId, path) pairs, and the output size defaults to 200 by 200. Changes go through copy, so
 * callers get a new instance in place of the old one. writeToParcel and the nested creator must
 * agree field for field on order and encoding.
 */
package app.datastore

import android.os.Parcel
import android.os.Parcelable

data class GoodsImageInput(
    override val id: Int,
    override val alias: String?,
    open val innerIndex: Int = 0,
    override val type: String = "",
    override val name: String = "",
    override val value: MutableList<Pair<String, String>?> = mutableListOf(),
    override val present: PresentType = PresentType.GOODSIMG,
    val outputX: Int = 200,
    val outputY: Int = 200,
    val max: Int = 0,
    val selectUrl: String
) : BaseInput() {

    /**
     * Shallow copy: the new instance holds the caller's list itself, so later changes to newValue
     * show through it.
     */
    fun withValue(newValue: MutableList<Pair<String, String>?>) = copy(value = newValue)

    /**
     * Copies the list before replacing slot i, so this instance keeps its old list. i must be in 0
     * until value.size, or set throws IndexOutOfBoundsException. Example: from [(a,p1),(b,p2)],
     * setValueAt(1, "c", "p3") returns an instance holding [(a,p1),(c,p3)].
     */
    fun setValueAt(i: Int, goodsId: String, path: String) = value.toMutableList().apply {
        set(i, goodsId to path)
    }.let { copy(value = it) }

    override fun describeContents(): Int = 0

    /**
     * The order of these writes is the wire format, and createFromParcel reads in exactly this
     * sequence.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(alias)
        out.writeInt(innerIndex)
        out.writeString(type)
        out.writeString(name)
        // The count goes first so the reader can size the list. Null entries are written as null
        // and read back as null.
        out.writeInt(value.size)
        value.forEach { out.writeSerializable(it) }
        // The enum travels as its name and is rebuilt with valueOf, so a name with no matching
        // constant throws on read.
        out.writeString(present.name)
        out.writeInt(outputX)
        out.writeInt(outputY)
        out.writeInt(max)
        out.writeString(selectUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GoodsImageInput> = GoodsImageInputCreator()
    }

    class GoodsImageInputCreator : Parcelable.Creator<GoodsImageInput> {
        override fun createFromParcel(parcel: Parcel): GoodsImageInput = GoodsImageInput(
            id = parcel.readInt(),
            alias = parcel.readString(),
            innerIndex = parcel.readInt(),
            type = parcel.readString()!!,
            name = parcel.readString()!!,
            value = MutableList<Pair<String, String>?>(parcel.readInt()) {
                parcel.readSerializable() as Pair<String, String>?
            },
            present = PresentType.valueOf(parcel.readString()!!),
            outputX = parcel.readInt(),
            outputY = parcel.readInt(),
            max = parcel.readInt(),
            selectUrl = parcel.readString()!!
        )

        override fun newArray(size: Int): Array<GoodsImageInput?> = arrayOfNulls(size)
    }
}
