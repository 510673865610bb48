/*
 * Holds one widget's configuration and inputs, and sends it across processes as a Parcelable.
 * createFromFile builds it by opening the widget's resource zip entry and parsing its XML config
 * into inputs. The copy helpers derive variants with a new id, path, inputs or checksum.
 * writeToParcel and Creator.createFromParcel must stay in step: Creator reads the fields back in
 * exactly the order they were written. On every construction, including copies and parcel reads,
 * groupedInputs is rebuilt from inputs.
 */
package com.heytap.widgetengine

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import app.datastore.BaseInput
import app.datastore.MutableWidgetData
import app.datastore.PresentType
import app.datastore.RenderContext
import app.datastore.parseXmlInputs
import app.datastore.WidgetKeys
import app.res2.ResourceManager
import java.util.SortedMap
import statistics.TrackItem

/**
 * When cellSize is not given, it is the first match of "w<digit>_h<digit>" in widgetZipEntryName.
 * For example, "clock_w2_h4" gives "w2_h4". A name with no match, or with two-digit sizes such as
 * "w10_h2", gives "w4_h4".
 */
data class WidgetData(
    val widgetId: Int = 0,
    val filePath: String = "",
    val widgetZipEntryName: String = "",
    val inputs: List<BaseInput> = emptyList(),
    val resId: String = "",
    val resUuid: String = "",
    val resType: Int = -1,
    var forceDefault: Int = 0,
    val manifestMd5: String = "",
    val resTypeName: String = "",
    val dataFilePath: String = "",
    val calendarInfo: String = "{}",
    val imgId: String = "",
    val title: String = "",
    val isEditable: Boolean = false,
    val cellSize: String = Regex("w[0-9]_h[0-9]").find(widgetZipEntryName)?.value ?: "w4_h4",
    var errorState: Int = 0,
    val mutable: List<MutableWidgetData>? = null,
    var isInServerDataBase: Boolean = true,
    var selectUrl: String = ""
) : Parcelable {

    /**
     * This field is declared in the class body, so it is not part of equals, hashCode, copy or the
     * parcel. It only ranks keys for groupedInputs. A present type missing from this list gets
     * indexOf -1, so it sorts ahead of GOODSIMG.
     */
    private val typeOrder = arrayListOf(
        PresentType.GOODSIMG,
        PresentType.MULTIIMG,
        PresentType.IMG,
        PresentType.SELECTOR,
        PresentType.TEXT,
        PresentType.DATE,
        PresentType.UNKNOW
    )

    // Inputs grouped by present type, sorted in the order of typeOrder
    val groupedInputs: SortedMap<PresentType, List<BaseInput>> = inputs.groupBy { it.present }.toSortedMap { o1, o2 ->
        typeOrder.indexOf(o1) - typeOrder.indexOf(o2)
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Fields are written in a fixed order that Creator reads back one for one. Adding, removing or
     * reordering a field here needs the same change there. Booleans are written as 1 or 0, and
     * groupedInputs is not written because it is rebuilt on read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(widgetId)
            writeString(filePath)
            writeString(widgetZipEntryName)
            // The count comes first so the reader knows how many parcelables to read.
            writeInt(inputs.size)
            // writeParcelable also records each input's class, so Creator can restore subclasses
            // of BaseInput.
            inputs.forEach { writeParcelable(it, flags) }
            writeString(resId)
            writeString(resUuid)
            writeInt(resType)
            writeInt(forceDefault)
            writeString(manifestMd5)
            writeString(resTypeName)
            writeString(dataFilePath)
            writeString(calendarInfo)
            writeString(imgId)
            writeString(title)
            writeInt(if (isEditable) 1 else 0)
            writeString(cellSize)
            writeInt(errorState)
            // A 0/1 flag keeps null apart from an empty list. Null is written as 0, and an empty
            // list as 1 followed by size 0.
            if (mutable == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(mutable.size)
                // Each element is written without a class name, so Creator can only rebuild it
                // through MutableWidgetData.CREATOR.
                mutable.forEach { it.writeToParcel(out, flags) }
            }
            writeInt(if (isInServerDataBase) 1 else 0)
            writeString(selectUrl)
        }
    }

    /**
     * Builds a short text for logging. It leaves out filePath, inputs, title and the other content
     * fields.
     */
    fun summary(): String {
        return "[id:$widgetId, entry:$widgetZipEntryName, resId:$resId, resUuid:$resUuid, " +
                "resType:$resType, forceDefault:$forceDefault, errorState:$errorState, " +
                "resTypeName:$resTypeName, md5:$manifestMd5]"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WidgetData> = Creator()
        /**
         * getEmpty returns this same instance to every caller. Setting its var fields, such as
         * forceDefault or errorState, changes it for all callers.
         */
        private val EMPTY = WidgetData()
        fun getEmpty(): WidgetData {
            return EMPTY
        }

        /**
         * data-class copy keeps every other field, including cellSize. groupedInputs is
         * recomputed.
         */
        fun copyWithWidgetId(origin: WidgetData, widgetId: Int): WidgetData {
            return origin.copy(widgetId = widgetId)
        }

        fun copyWithFilePath(origin: WidgetData, widgetId: Int, filePath: String): WidgetData {
            return origin.copy(widgetId = widgetId, filePath = filePath)
        }

        /**
         * Besides swapping in new inputs and path, this clears dataFilePath and replaces
         * manifestMd5 with the given md5.
         */
        fun copyWithInputs(origin: WidgetData,
                           widgetId: Int,
                           newInputs: List<BaseInput>,
                           newFilePath: String,
                           md5: String): WidgetData {
            return origin.copy(widgetId = widgetId,
                               filePath = newFilePath,
                               inputs = newInputs,
                               dataFilePath = "",
                               manifestMd5 = md5)
        }

        /**
         * Returns whatever WidgetData is stored for this id under WidgetKeys.
         */
        fun loadDefault(context: RenderContext, widgetId: Int): WidgetData {
            return WidgetKeys.getWidget(context.sdkContext, widgetId).widgetData
        }

        /**
         * manifestMd5 and dataFilePath cannot be set here and stay "". cellSize follows the same
         * entry-name rule as the constructor.
         */
        fun createFromFile(context: RenderContext,
                           widgetId: Int,
                           filePath: String,
                           widgetZipEntryName: String = "",
                           resId: String = "",
                           resUuid: String = "",
                           resType: Int = -1,
                           forceDefault: Int = 0,
                           resTypeName: String = "",
                           calendarInfo: String = "{}",
                           imgId: String = "",
                           title: String = "",
                           isEditable: Boolean = false,
                           cellSize: String = Regex("w[0-9]_h[0-9]").find(widgetZipEntryName)?.value ?: "w4_h4",
                           errorState: Int = 0,
                           mutable: List<MutableWidgetData>? = null,
                           isInServerDataBase: Boolean = true,
                           selectUrl: String = ""): WidgetData {
            // The tracker carries the resource identity into ResourceManager.create.
            val tracker = TrackItem(resId, resUuid, resType, widgetZipEntryName)
            val res = ResourceManager.create(context, filePath, widgetZipEntryName, tracker)
            // The finally block releases the resource whether parsing succeeds or throws, and any
            // exception still reaches the caller. A missing configElement gives null, which
            // becomes an empty input list below.
            val inputs = try {
                res.configElement?.let {
                    it.parseXmlInputs()
                } ?: null
            } finally {
                res.release()
            }
            return WidgetData(widgetId = widgetId,
                              filePath = filePath,
                              widgetZipEntryName = widgetZipEntryName,
                              inputs = inputs ?: emptyList(),
                              resId = resId,
                              resUuid = resUuid,
                              resType = resType,
                              forceDefault = forceDefault,
                              resTypeName = resTypeName,
                              calendarInfo = calendarInfo,
                              imgId = imgId,
                              title = title,
                              isEditable = isEditable,
                              cellSize = cellSize,
                              errorState = errorState,
                              mutable = mutable,
                              isInServerDataBase = isInServerDataBase,
                              selectUrl = selectUrl)
        }

        /** A widget styled by a data file: its calendarInfo holds the style (styleId). */
        fun isStyleWidget(widgetData: WidgetData): Boolean = widgetData.hasContent()

        /**
         * Returns true only when calendarInfo is neither empty nor exactly "{}". For example, ""
         * and "{}" give false, and "{ }" gives true because nothing is trimmed.
         */
        fun WidgetData.hasContent(): Boolean {
            return !TextUtils.isEmpty(calendarInfo) && calendarInfo != "{}"
        }

        /**
         * 卡片是否可正常显示
         */
        fun WidgetData.isDisplayable(): Boolean {
            // Returns true when calendarInfo has content or the widget is not in the server
            // database. For example, calendarInfo "{}" with isInServerDataBase true gives false.
            return hasContent() || !isInServerDataBase
        }

    }

    /**
     * Rebuilds a WidgetData from a parcel written by writeToParcel, reading values in the same
     * order.
     */
    class Creator : Parcelable.Creator<WidgetData> {
        override fun createFromParcel(parcel: Parcel): WidgetData {
            return parcel.let {
                val widgetId = it.readInt()
                val filePath = it.readString()
                val widgetZipEntryName = it.readString()
                val count = it.readInt()
                val inputList = mutableListOf<BaseInput>()
                // Inputs are loaded with WidgetData's class loader, and each entry is asserted
                // non-null.
                repeat(count) { index ->
                    inputList.add(index, it.readParcelable(WidgetData::class.java.classLoader)!!)
                }
                val resId = it.readString()
                val resUuid = it.readString()
                val resType = it.readInt()
                val forceDefault = it.readInt()
                val manifestMd5 = it.readString()
                val resTypeName = it.readString()
                val dataFilePath = it.readString()
                val calendarInfo = it.readString()
                val imgId = it.readString()
                val title = it.readString()
                val isEditable = it.readInt() != 0
                val cellSize = it.readString()
                val errorState = it.readInt()
                // Stays null when the presence flag is 0. Otherwise it reads a size and then that
                // many elements straight from the parcel.
                var mutableData: MutableList<MutableWidgetData>? = null
                if (it.readInt() != 0) {
                    val mutableSize = it.readInt()
                    mutableData = mutableListOf<MutableWidgetData>().apply {
                        repeat(mutableSize) { idx: Int ->
                            add(idx, MutableWidgetData.CREATOR.createFromParcel(parcel))
                        }
                    }
                }
                val isInServerDataBase = it.readInt() != 0
                val selectUrl = it.readString()

                // The !! assertions hold for parcels written by writeToParcel, because every
                // string field written there is non-null.
                WidgetData(widgetId,
                           filePath!!,
                           widgetZipEntryName!!,
                           inputList,
                           resId = resId!!,
                           resUuid = resUuid!!,
                           resType = resType,
                           forceDefault = forceDefault,
                           manifestMd5 = manifestMd5!!,
                           resTypeName = resTypeName!!,
                           dataFilePath = dataFilePath!!,
                           calendarInfo = calendarInfo!!,
                           imgId = imgId!!,
                           title = title!!,
                           isEditable = isEditable,
                           cellSize = cellSize!!,
                           errorState = errorState,
                           mutable = mutableData,
                           isInServerDataBase = isInServerDataBase,
                           selectUrl = selectUrl!!)
            }
        }

        /**
         * Required by Parcelable.Creator and returns a null-filled array of the given size.
         */
        override fun newArray(size: Int): Array<WidgetData?> {
            return arrayOfNulls(size)
        }
    }
}
