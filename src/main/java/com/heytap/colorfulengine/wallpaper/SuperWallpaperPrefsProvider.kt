/*
 * Supplies the private "SuperWallpaper" SharedPreferences as a function object. Each invoke call
 * fetches them through AppUtils with the stored context.
 */
package com.heytap.colorfulengine.wallpaper

import android.content.Context
import android.content.SharedPreferences

import app.common.AppUtils

internal class SuperWallpaperPrefsProvider(private val context: Context) : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return AppUtils.getSharedPreferences(context, "SuperWallpaper", Context.MODE_PRIVATE)
    }
}
