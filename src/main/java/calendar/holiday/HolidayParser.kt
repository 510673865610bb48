/*
 * Builds sets of rest days and work days as yyyyMMdd integers from holiday JSON. fetchHolidayData
 * compares the version cached in preferences with the row an update-list content provider returns,
 * and when the provider's version is higher it parses that XML and stores it as the new cache.
 * parseXml pulls the version and the JSON string out of either XML source. getRestDays and
 * getWorkDays each fetch that JSON, keep the sign_array entries with the matching title and expand
 * every start and end pair with addRange.
 */
package calendar.holiday

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.PrefStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.nio.charset.StandardCharsets

object HolidayParser {
    private val updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list")

    /**
     * Result of parseXml: version stays 0 and content null when the XML lacks those elements, so
     * any provider version above 0 wins over a missing cache.
     */
    class HolidayData {
        var content: String? = null
        var version = 0

        override fun toString(): String {
            return "Version: $version, Data: $content"
        }
    }

    /**
     * Adds every integer from startNumber to endNumber inclusive, so 20241001 to 20241003 adds
     * three values; a reversed range only logs a warning.
     */
    private fun addRange(startNumber: Int, endNumber: Int, set: HashSet<Int>?) {
        if (set == null) {
            DataSdkLog.warn(TAG, "getAllHoliday holiday number set is null.")
            return
        }
        if (endNumber >= startNumber) {
            val length = endNumber - startNumber
            var i = 0
            while (true) {
                set.add(startNumber + i)
                if (i == length) break
                i++
            }
            return
        }
        DataSdkLog.warn(TAG, "getHolidayNumber no valid data.")
    }

    private fun readLocalData(context: Context): HolidayData {
        return parseXml(readPrefsData(context), null)
    }

    /**
     * Text input takes precedence over the stream; with empty text and no stream, or text equal to
     * NO_DATA, an empty HolidayData is returned.
     */
    private fun parseXml(parserText: String?, parserIs: InputStream?): HolidayData {
        val data = HolidayData()
        if (NO_DATA == parserText) return data
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            if (!TextUtils.isEmpty(parserText)) {
                parser.setInput(StringReader(parserText!!))
            } else parserIs?.let { parser.setInput(it, StandardCharsets.UTF_8.name()) } ?: return data
            // Moves to the first start tag, so the root element is the first event the loop sees.
            parser.nextTag()
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tagName = parser.name
                        if (TAG_VERSION == tagName) {
                            val versionText = parser.nextText()
                            try {
                                data.version = versionText.toInt()
                            } catch (e: NumberFormatException) {
                                DataSdkLog.warn(TAG, "parser xml fail, ${e.message}")
                            }
                        } else if (TAG_DATA == tagName) {
                            // Only the first attribute is checked; once it equals FIELD_DATA the
                            // element text becomes content and parsing stops, so a version element
                            // placed after it is not read.
                            val fieldName = parser.getAttributeValue(0)
                            if (FIELD_DATA == fieldName) {
                                data.content = parser.nextText()
                                return data
                            }
                        }
                    }
                }
                event = parser.next()
            }
        } catch (e: XmlPullParserException) {
            DataSdkLog.warn(TAG, "parserXml null!${e.message}")
        } catch (e: IOException) {
            DataSdkLog.warn(TAG, "parserXml failed!${e.message}")
        }
        return data
    }

    @SuppressLint("SuspiciousPreference")
    private fun readPrefsData(context: Context): String? {
        return PrefStore(context, PREF_S_CALENDAR_HOLIDAY)
                .getStr(PREF_S_CALENDAR_HOLIDAY_LOCAL_DATA, NO_DATA)
    }

    @SuppressLint("SuspiciousPreference")
    private fun saveLocalData(context: Context, content: String?) {
        val pref = PrefStore(context, PREF_S_CALENDAR_HOLIDAY)
        pref.setStr(PREF_S_CALENDAR_HOLIDAY_LOCAL_DATA, content)
        // Persists the raw XML so later calls compare the provider version against it.
        pref.commitEdits()
    }

    /**
     * Reads the cache and queries the provider on every call, so getRestDays and getWorkDays each
     * do both.
     */
    fun fetchHolidayData(context: Context): String? {
        val contentResolver = context.contentResolver
        var holidayData = readLocalData(context = context)
        var rusVersion = 0
        var rusContent: String? = null
        // Selects version and xml for the row whose filtername equals RUS_FILTER; only the first
        // row is read, column 1 as XML and column 0 as version.
        contentResolver.query(updateListUri, arrayOf(UPDATE_LIST_VERSION, UPDATE_LIST_XML),
                "$UPDATE_LIST_FILTER_NAME='$RUS_FILTER'", null, null)?.use { cursor ->
            try {
                if (cursor.moveToFirst()) {
                    rusContent = cursor.getString(1)
                    rusVersion = cursor.getInt(0)
                }
            } catch (e: IllegalArgumentException) {
                DataSdkLog.warn(TAG, "initialize query holiday update_list ${e.message}")
            }
        }
        if (DataSdkLog.isEnabled()) {
            DataSdkLog.debug(TAG, "RusVersion = $rusVersion, LocalVersion: ${holidayData.version}\nRusContent: $rusContent\nLocalContent: $holidayData")
        }
        // Only a strictly higher provider version replaces the cache: with local version 3 and
        // provider version 5 the provider XML is parsed and saved, while equal versions keep the
        // local copy.
        if (rusVersion > holidayData.version) {
            holidayData = parseXml(rusContent, null)
            saveLocalData(context, rusContent)
        }
        // May be null when neither source held a json_field element.
        return holidayData.content
    }

    /**
     * Returns null when no JSON content exists; a JSON error stops the scan and returns the days
     * collected before it.
     */
    @Suppress("SpellCheckingInspection")
    fun getRestDays(context: Context): HashSet<Int>? {
        val holidaySet = HashSet<Int>()
        val json = fetchHolidayData(context = context)
        if (json == null) {
            DataSdkLog.warn(TAG, "holidayData is null")
            return null
        }
        try {
            val jsonTimeData = JSONObject(json)
            // sign_array holds a string that is itself parsed as a JSON array, not a nested array.
            val signArrayStr = jsonTimeData.getString("sign_array")
            val signArray = JSONArray(signArrayStr)
            val length = signArray.length()
            for (i in 0 until length) {
                val item = signArray.getJSONObject(i)
                // Only entries titled 休 go into this set; their start and end are yyyyMMdd strings
                // expanded inclusively.
                if (item != null && "休" == item.getString("title")) {
                    val start = item.getString("start")
                    val startNumber = start.toInt()
                    val end = item.getString("end")
                    val endNumber = end.toInt()
                    addRange(startNumber, endNumber, holidaySet)
                }
            }
        } catch (e: JSONException) {
            DataSdkLog.warn(TAG, "holiday json fail, ${e.message}")
        }
        return holidaySet
    }

    /**
     * Same steps as getRestDays, but keeps entries titled 班 as work days.
     */
    @Suppress("SpellCheckingInspection")
    fun getWorkDays(context: Context): HashSet<Int>? {
        val workDaySet = HashSet<Int>()
        val json = fetchHolidayData(context = context)
        if (json == null) {
            DataSdkLog.warn(TAG, "holidayData is null")
            return null
        }
        try {
            val jsonTimeData = JSONObject(json)
            val signArrayStr = jsonTimeData.getString("sign_array")
            val signArray = JSONArray(signArrayStr)
            val length = signArray.length()
            for (i in 0 until length) {
                val item = signArray.getJSONObject(i)
                if (item != null && "班" == item.getString("title")) {
                    val start = item.getString("start")
                    val startNumber = start.toInt()
                    val end = item.getString("end")
                    val endNumber = end.toInt()
                    addRange(startNumber, endNumber, workDaySet)
                }
            }
        } catch (e: JSONException) {
            DataSdkLog.warn(TAG, "holiday json fail, ${e.message}")
        }
        return workDaySet
    }
}

private const val TAG_VERSION = "version"
private const val TAG_DATA = "string"
private const val FIELD_DATA = "json_field"
private const val NO_DATA = " "
/**
 * Column names of the update-list provider queried by fetchHolidayData.
 */
private const val UPDATE_LIST_FILTER_NAME = "filtername"
private const val UPDATE_LIST_VERSION = "version"
private const val UPDATE_LIST_XML = "xml"
private const val PREF_S_CALENDAR_HOLIDAY = "prefs_dataprovider_calendar_holiday"
private const val PREF_S_CALENDAR_HOLIDAY_LOCAL_DATA = "calendar_legal_holiday_data"
private const val TAG = "HolidayParser"
private const val RUS_FILTER = "calendar_legal_holiday"
