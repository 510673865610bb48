/*
 * Wraps one SharedPreferences file, named by prefName or else by the package-derived default,
 * reading strings directly and staging string writes.
 */
package app.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

@SuppressLint("CommitPrefEdits")
class PrefStore(context: Context, prefName: String?, mode: Int = Context.MODE_PRIVATE) {

    companion object PrefNames {

        fun defaultPrefName(ctx: Context): String = "${ctx.packageName}_preferences"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(
            prefName ?: PrefNames.defaultPrefName(context),
            mode
        )
    /**
     * One editor is reused for every setStr, so staged values stay pending until commitEdits
     * writes them synchronously and returns its result.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    fun commitEdits(): Boolean = editor.commit()
    fun getStr(key: String?, defValue: String?) = prefs.getString(key, defValue)
    fun setStr(key: String?, value: String?) {
        editor.putString(key, value)
    }
}
