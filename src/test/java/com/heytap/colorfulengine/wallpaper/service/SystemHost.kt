package com.heytap.colorfulengine.wallpaper.service

import android.app.Application
import android.content.ComponentName
import android.service.wallpaper.WallpaperService
import org.robolectric.Shadows.shadowOf

/**
 * What the system host gives the wallpaper code on a device, for the tests: no SystemUI services
 * to bind here, and the screen an engine is bound to draw.
 */
object SystemHost {
    fun withoutSystemUi(app: Application) {
        listOf(
            "com.valberen.wallpaperserver.DyWallpaperService",
            "com.oplus.keyguard.KeyguardStyleService",
            "com.oplus.systemui.keyguard.clockstyle.KeyguardStyleClockService"
        ).forEach { shadowOf(app).declareComponentUnbindable(ComponentName("com.android.systemui", it)) }
    }

    fun bind(engine: WallpaperService.Engine, which: Int) {
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val wrapper = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, wrapperClass)
        wrapperClass.getDeclaredField("mWhich").apply { isAccessible = true }.setInt(wrapper, which)
        WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine").apply { isAccessible = true }.set(engine, wrapper)
    }
}
