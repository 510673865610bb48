/*
 * Finds the product-partition copy of a stick wallpaper and refreshes the cached copy from it when
 * the product version changes. updateStickResIfNeed is the entry point. It reads the cached
 * resource directory and version from preferences and uses the directory's last path segment as an
 * id. It maps that id to a stick name through stick_wallpaper_info.xml and resolves the name to a
 * wallpaper folder or zip under the product path. updateStickCacheRes then applies the product
 * resource only when the ids match and the versions differ. Missing files, parse errors and
 * RemoteException are logged and reported, not thrown.
 */
@file:JvmName("StickResourceUtils")

package app.common

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Xml
import com.heytap.colorfulengine.wallpaper.ChangeWallpaperRunnable
import com.heytap.colorfulengine.wallpaper.CwpManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

private const val LOG_TAG = "StickResourceUtils"
private const val MY_PRODUCT_STICK_WALLPAPER = "/my_product/decouping_wallpaper/stick_wallpaper"
private const val MY_PRODUCT_STICK_WALLPAPER_INFO_XML =
    "$MY_PRODUCT_STICK_WALLPAPER/stick_wallpaper_info.xml"

private const val ZIP_EXTENSION_STR = ".zip"
private const val CWP_WALLPAPER_DIR = "wallpaper"

/**
 * Returns a file Uri for the stick's unpacked folder, else for its zip, else null; a null or empty
 * name gives null at once. For example, stickName "s1" first checks <root>/s1/wallpaper as a
 * directory, then <root>/s1/wallpaper.zip with exists().
 */
fun getMyProductStickWallpaperUri(stickName: String?): Uri? {
    LogUtils.debug(LOG_TAG, "getMyProductStickWallpaperUriByName: stickName = $stickName")
    if (TextUtils.isEmpty(stickName)) return null
    File(MY_PRODUCT_STICK_WALLPAPER + "/" + stickName + "/" + CWP_WALLPAPER_DIR)
        .let { file ->
            if (file.isDirectory) {
                return Uri.fromFile(file)
            }
        }
    // Reached only when the folder is absent, so the folder wins when both are present.
    File(MY_PRODUCT_STICK_WALLPAPER + "/" + stickName + "/" + CWP_WALLPAPER_DIR + ZIP_EXTENSION_STR)
        .let { file ->
            if (file.exists()) {
                return Uri.fromFile(file)
            }
        }
    LogUtils.error(
        LOG_TAG,
        "getMyProductStickWallpaperUriByName: wallpaper dir and wallpaper zip are not exist."
    )
    return null
}

/**
 * The last segment of the cache path is taken as the stick id, so ".../cache/abc" looks up id
 * "abc". The path must exist on disk; otherwise the result is null.
 */
fun getStickNameByCacheDir(cacheDirPath: String): String? {
    if (TextUtils.isEmpty(cacheDirPath)) {
        LogUtils.debug(
            LOG_TAG,
            "getStickNameByCacheDir: currentStickResDirPath = $cacheDirPath"
        )
        return null
    }
    File(cacheDirPath).let { file ->
        if (file.exists()) {
            // A path such as "/" exists but has an empty name, which is caught by the else branch
            // below.
            file.name.let { currentStickResId ->
                if (!TextUtils.isEmpty(currentStickResId)) {
                    return getStickNameById(stickId = currentStickResId)
                } else {
                    LogUtils.debug(LOG_TAG, "getStickNameByCacheDir: currentStickResId is null.")
                    return null
                }
            }
        } else {
            LogUtils.debug(
                LOG_TAG,
                "getStickNameByCacheDir: file($cacheDirPath) is not exist."
            )
            return null
        }
    }
}

/**
 * Keeps overwriting on every matching entry, so the last item with this id wins when ids repeat.
 * The result is null when nothing matches, the file is missing or parsing fails before a match.
 */
fun getStickNameById(stickId: String): String? {
    var stickName: String? = null
    parseStickWallpaperXml(
        File(MY_PRODUCT_STICK_WALLPAPER_INFO_XML)
    ) { currentStickId, stickNameFromInfoXml ->
        LogUtils.debug(
            LOG_TAG,
            "parseStickWallpaperXml: id = $currentStickId, name = $stickNameFromInfoXml"
        )
        if (stickId == currentStickId) {
            stickName = stickNameFromInfoXml
        }
    }
    return stickName
}

/**
 * Passes each (id attribute, element text) pair of the item elements inside
 * stick_wallpaper_file_name_array to acceptEntry, in document order. A missing file is reported as
 * not found and gives no callbacks. On any exception, entries already delivered stay delivered.
 */
private fun parseStickWallpaperXml(
    file: File,
    acceptEntry: (String, String) -> Unit,
) {
    if (!file.exists()) {
        LogUtils.debug(LOG_TAG, "parseStickWallpaperXml: File[${file.absolutePath}] is not exist.")
        StatisticsUtils.reportResourceNotFound(LOG_TAG, file.absolutePath, "script_not_found")
        return
    }
    var fis: FileInputStream? = null
    try {
        fis = FileInputStream(file)
        val xmlPullParser = Xml.newPullParser()
        xmlPullParser.setInput(fis, "utf-8")
        var type: Int = xmlPullParser.eventType
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG &&
                xmlPullParser.name == "stick_wallpaper_file_name_array"
            ) {
                // Walks events until the parser sits on a tag named after the array again, which
                // is its end tag. Text events have a null name, so they do not end the loop.
                do {
                    type = xmlPullParser.next()
                    if (xmlPullParser.name == "item" && type == XmlPullParser.START_TAG) {
                        for (i in 0 until xmlPullParser.attributeCount) {
                            if (xmlPullParser.getAttributeName(i) == "id") {
                                val currentStickId = xmlPullParser.getAttributeValue(i)
                                // Reads the item's text as the name and moves the parser to the
                                // item's end tag.
                                val stickNameFromInfoXml = xmlPullParser.nextText()
                                acceptEntry(currentStickId, stickNameFromInfoXml)
                            }
                        }
                    }
                } while (xmlPullParser.name != "stick_wallpaper_file_name_array")
            }
            // Moves past the array end tag, or past any event outside the array.
            type = xmlPullParser.next()
        }
    } catch (e: Exception) {
        LogUtils.error(LOG_TAG, "parseStickWallpaperXml e = $e")
        StatisticsUtils.reportScriptParseFailed(
            LOG_TAG, "parseStickWallpaperXml failed, path: ${file.path}, " +
                    "error: ${e.message}"
        )
    } finally {
        // Runs on both the success and the failure path, so the stream is released either way.
        try {
            fis?.close()
        } catch (e: IOException) {
            // a failure on close is ignored
        }
    }
}

/**
 * Copies the product resource into the cache directory only for an update of the same resource.
 * For example, cache dir ".../abc" with cached version "1" and product configs with id "abc" and
 * version "2" applies. Version "1" or id "xyz" does nothing. Configs lacking a version or an id
 * return early.
 */
fun Context.updateStickCacheRes(
    cacheStickResDirPath: String,
    cacheStickResDirVersion: String,
    myProductStickWallpaperUri: Uri,
) {
    // Created before the check because getConfigs is read through it; it carries the binder
    // calling uid.
    var changeStickWpRunnable: ChangeWallpaperRunnable? = ChangeWallpaperRunnable(
        this,
        getSettingsFirstPart(),
        myProductStickWallpaperUri, null, Binder.getCallingUid()
    )
    try {
        val myProductStickResConfigs =
            changeStickWpRunnable?.getConfigs(this, myProductStickWallpaperUri)
        LogUtils.debug(
            LOG_TAG,
            "updateStickCacheRes: myProductStickResConfigs = $myProductStickResConfigs"
        )
        val myProductStickResVersion = myProductStickResConfigs?.curVersion ?: return
        val myProductStickResId = myProductStickResConfigs.configId ?: return
        val isDiffVersion =
            !TextUtils.equals(
                cacheStickResDirVersion,
                myProductStickResVersion
            )
        val isSameId =
            TextUtils.equals(File(cacheStickResDirPath).name, myProductStickResId)
        LogUtils.debug(
            LOG_TAG,
            "updateStickCacheRes: isDiffVersion = $isDiffVersion" +
                    ", isSameId = $isSameId"
        )
        // Nulling the runnable turns the apply block below into a no-op.
        if (!isDiffVersion || !isSameId) {
            changeStickWpRunnable = null
        }
        changeStickWpRunnable?.apply {
            applyWallpaper(cacheStickResDirPath, myProductStickResConfigs)
            LogUtils.debug(
                LOG_TAG,
                "updateStickCacheRes: update resource successfully."
            )
        }
    } catch (e: RemoteException) {
        LogUtils.error(LOG_TAG, "updateStickCacheRes: e = " + e.message)
        StatisticsUtils.reportCrashWithMessage(
            "updateStickCacheRes failed! path: $cacheStickResDirPath" +
                    ", version: $cacheStickResDirVersion, uri: $myProductStickWallpaperUri", e
        )
    }
}

/**
 * Does nothing unless isStickWallpaperEnabled() is true. Missing preference values default to
 * empty strings.
 */
fun Context.updateStickResIfNeed() {
    if (!isStickWallpaperEnabled()) {
        LogUtils.debug(LOG_TAG, "updateStickResIfNeed: isDefaultStickWallpaper is false")
        return
    }
    CwpManager.getInstance().getUsingResPreferences(
        this,
        "stickwallpaper", Context.MODE_PRIVATE
    ).apply {
        val cacheStickResDirVersion = getString(
            "UsingResVersion",
            ""
        ) ?: ""
        val cacheStickResDirPath = getString(
            "UsingResDir", ""
        ) ?: ""
        // An empty or missing cache dir gives a null name and then a null Uri, which falls through
        // to the debug log.
        getMyProductStickWallpaperUri(
            getStickNameByCacheDir(
                cacheStickResDirPath
            )
        )?.apply {
            // Here this is the Uri; the extension call binds to the enclosing Context.
            updateStickCacheRes(cacheStickResDirPath, cacheStickResDirVersion, this)
        } ?: LogUtils.debug(
            LOG_TAG,
            "updateStickResIfNeed: myProductStickWallpaperUri is null"
        )
    }
}
