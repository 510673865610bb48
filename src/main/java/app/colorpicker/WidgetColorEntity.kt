/*
 * A mutable record for one swatch. It holds either a single colour or a start/end pair, plus
 * default hue and lightness, slider progress and middle index. Equality and hashing use all
 * thirteen properties. Parcel writes and reads them in one fixed order, with booleans stored as 0
 * or 1 ints.
 */
package app.colorpicker

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * 色块实体 单色和渐变色
 */
class WidgetColorEntity(
    var colorType: Int = 1,
    var changeWay: Int = 1,
    var itemType: Int = 0,
    var color: Int = 0,
    var isChosen: Boolean = false,
    var startColor: Int = 0,
    var endColor: Int = 0,
    var progress: Int = 50,
    var defaultL: Float = 0F,
    var defaultH: Float = 0F,
    var middleColor: Int = 0,
    var isSpecial: Boolean = false,
    var middleIndex: Int = 50
) : Parcelable {

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int = 0

    /**
     * Every property is a var and takes part here, so changing a field of an entity used as a
     * HashSet element or map key changes its hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true // 内存地址相同
        if (other !is WidgetColorEntity) return false

        when {
            colorType != other.colorType -> return false
            changeWay != other.changeWay -> return false
            itemType != other.itemType -> return false
            color != other.color -> return false
            isChosen != other.isChosen -> return false
            startColor != other.startColor -> return false
            endColor != other.endColor -> return false
            progress != other.progress -> return false
            // Floats are compared with compareTo rather than ==, so NaN equals NaN and 0.0f
            // differs from -0.0f, which agrees with Float.hashCode below.
            defaultL.compareTo(other.defaultL) != 0 -> return false
            defaultH.compareTo(other.defaultH) != 0 -> return false
            middleColor != other.middleColor -> return false
            isSpecial != other.isSpecial -> return false
            middleIndex != other.middleIndex -> return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Folds every property with the multiplier 31, in the same order as equals. Int arithmetic
        // wraps silently on overflow.
        var result = colorType
        result = 31 * result + changeWay
        result = 31 * result + itemType
        result = 31 * result + color
        result = 31 * result + (if (isChosen) 1 else 0)
        result = 31 * result + startColor
        result = 31 * result + endColor
        result = 31 * result + progress
        result = 31 * result + defaultL.hashCode()
        result = 31 * result + defaultH.hashCode()
        result = 31 * result + middleColor
        result = 31 * result + (if (isSpecial) 1 else 0)
        result = 31 * result + middleIndex
        return result
    }

    override fun toString(): String {
        return "WidgetColorEntity(" +
                "colorType=$colorType, " +
                "changeWay=$changeWay, " +
                "itemType=$itemType, " +
                "color=$color, " +
                "chosen=$isChosen, " +
                "startColor=$startColor, " +
                "endColor=$endColor, " +
                "progress=$progress, " +
                "defaultL=$defaultL, " +
                "defaultH=$defaultH, " +
                "middleColor=$middleColor, " +
                "isSpecial=$isSpecial, " +
                "middleIndex=$middleIndex)"
    }

    /**
     * The order here must match createFromParcel exactly, so a new field has to be added at the
     * same position in both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(colorType)
        out.writeInt(changeWay)
        out.writeInt(itemType)
        out.writeInt(color)
        // Booleans go out as ints: 1 for true and 0 for false. The reader treats any non-zero
        // value as true.
        out.writeInt(if (isChosen) 1 else 0)
        out.writeInt(startColor)
        out.writeInt(endColor)
        out.writeInt(progress)
        out.writeFloat(defaultL)
        out.writeFloat(defaultH)
        out.writeInt(middleColor)
        out.writeInt(if (isSpecial) 1 else 0)
        out.writeInt(middleIndex)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetColorEntity> = object : Parcelable.Creator<WidgetColorEntity> {
            // Named arguments are evaluated in the written order, which keeps each read aligned
            // with the matching write in writeToParcel.
            override fun createFromParcel(parcel: Parcel): WidgetColorEntity = WidgetColorEntity(
                colorType = parcel.readInt(),
                changeWay = parcel.readInt(),
                itemType = parcel.readInt(),
                color = parcel.readInt(),
                isChosen = parcel.readInt() != 0,
                startColor = parcel.readInt(),
                endColor = parcel.readInt(),
                progress = parcel.readInt(),
                defaultL = parcel.readFloat(),
                defaultH = parcel.readFloat(),
                middleColor = parcel.readInt(),
                isSpecial = parcel.readInt() != 0,
                middleIndex = parcel.readInt()
            )

            // Returns an array of nulls for the framework to fill when a list or array of entities
            // is unparcelled.
            override fun newArray(size: Int): Array<WidgetColorEntity?> = arrayOfNulls(size)
        }

        private val gson = Gson()

    }
}
