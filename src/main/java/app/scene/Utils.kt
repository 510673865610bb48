/*
 * Shared helpers for scene code: building "&"-joined keys, converting seconds to milliseconds,
 * parsing point and range strings with a random pick, resolving file names against the ResManager
 * directories, and computing the start of the day. The path helpers read ResManager state, so
 * their results depend on the last updateDirs call.
 */
package app.scene

import android.util.Log
import app.util2.AppContextHolder
import app.util2.LogUtils
import app.util2.TextUtils2
import java.util.Date
import java.util.Random

object Utils {
    private const val TAG = "Utils"

    fun <T> unsafeCast(obj: Any): T {
        return obj as T
    }

    fun appendIntKey(changeKey: String, value: Int): String =
        changeKey + "&" + value

    fun appendTwoIntKey(changeKey: String, a: Int, b: Int): String =
        changeKey + "&" + a + "&" + b

    /**
     * For example ("k", "x", 3) gives "k&x&3".
     */
    fun appendStringKey(changeKey: String, changeID: String, value: Int): String =
        changeKey + "&$changeID&" + value

    fun joinThreeInts(a: Int, b: Int, c: Int): String =
        "$a&$b&$c"

    /**
     * Truncates toward zero: 1.5f gives 1500, and 0.0015f gives 1.
     */
    fun toMillis(seconds: Float): Int =
        (seconds * 1000).toInt()

    fun secondsToMillis(seconds: Int): Int =
        seconds * 1000

    /**
     * A non-numeric string makes toFloat throw NumberFormatException.
     */
    fun parseMillis(s: String): Int =
        toMillis(s.toFloat())

    /**
     * Accepts "|"-separated "x,y" pairs and picks one at random: "1,2|3,4" yields (1,2) or (3,4).
     * An empty string yields (0,0), and each entry needs two numeric parts.
     */
    fun parsePoint(s: String): Point2 {
        if (TextUtils2.isEmpty(s)) {
            return Point2(0f, 0f)
        }
        val tokens: List<String> = s.split("|")
        val selected = tokens[randomInRange(0, tokens.size - 1)]
        val coords = selected.split(",")
        return Point2(coords[0].toFloat(), coords[1].toFloat())
    }

    /**
     * In asset mode wallpaperDir is empty, so this returns the bare name, while resolveSceneFile
     * prefixes "/android_asset/".
     */
    fun resolveWallpaperFile(fileName: String): String =
        ResManager.wallpaperDir + fileName

    fun makeIdPair(a: Int, b: Int): String =
        "$a&$b"

    fun intToString(value: Int): String =
        Integer.toString(value)

    fun startOfDayMillis(): Long {
        val now = Date()
        val millis = now.time
        // Truncates to midnight at UTC+8: millis 100,000,000 gives 100,000,000 -
        // 42,400,000 = 57,600,000, which is midnight at UTC+8.
        return millis - ((millis + 28800000L) % 86400000L)
    }

    /**
     * "2,5" gives a value from 2 to 5 inclusive, and an empty string gives 0.
     */
    fun randomFromRange(s: String): Int {
        if (TextUtils2.isEmpty(s)) {
            return 0
        }
        val range = s.split(",")
        return randomInRange(range[0].toInt(), range[1].toInt())
    }

    fun resolveSceneFile(fileName: String): String =
        ResManager.sceneDir + fileName

    /**
     * True for any non-empty name that does not contain the app's package name. A path under the
     * app's own package directory therefore counts as not external.
     */
    fun isExternalFile(fileName: String): Boolean {
        if (TextUtils2.isEmpty(fileName)) {
            return false
        }
        val ctx =AppContextHolder.getAppContext()
        val pkg = ctx.packageName
        return !fileName.contains(pkg)
    }

    fun randomInRange(min: Int, max: Int): Int {
        val rand = Random()
        // Reversed bounds log a stack trace and return min, so (3,1) gives 3.
        if (max < min) {
            LogUtils.logDebugTagged(TAG, Log.getStackTraceString(Throwable("log trace")))
            return min
        }
        // Both bounds are inclusive. If max - min + 1 overflows to zero or below, nextInt throws
        // IllegalArgumentException.
        return rand.nextInt(max - min + 1) + min
    }

    class Point2(var x: Float, var y: Float)
}
