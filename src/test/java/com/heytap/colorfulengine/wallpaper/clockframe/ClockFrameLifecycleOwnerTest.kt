/*
 * Drives a clock_frame owner through ColorfulLifecycleManager and checks what it builds. The first
 * test writes a 20x30 PNG as the photo and a zip of ten digit images. It then calls init,
 * registerLifecycleOwner, initOwner, restoreOwner with the file URIs under flag 2, and
 * enterLifecycle, in that order, before idling the main looper. Private fields reached by
 * reflection expose the render under key 2, its COEEngine scene and the unpacked digits; exiting
 * the lifecycle must release that engine. The second test checks that LockClockFrameViewModel
 * drops its share thumbnail when the lock wallpaper file is missing.
 */
package com.heytap.colorfulengine.wallpaper.clockframe

import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.bundle.BundleInfo
import app.clockframe.LockClockFrameViewModel
import app.clock.MeltaDor
import app.render.RenderGroupImpl
import app.wallpaper2.WallpaperComputeColors
import clockframe.ClockFrameRender
import com.heytap.colorfulengine.lifecycle.model.WallpaperInfo
import com.heytap.colorfulengine.wallpaper.clockframe.model.EngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.service.ColorfulWallpaperService
import com.heytap.colorfulengine.wallpaper.service.SystemHost
import com.oplus.vfxsdk.naive.COEEngine
import lifecycle2.ColorfulLifecycleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A clock frame (clock_frame, lock screen) applied through ColorfulLifecycleManager: its render is
 * made from the applied photo and digit zip.
 */
@RunWith(RobolectricTestRunner::class)
class ClockFrameLifecycleOwnerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Encodes a blank 20x30 ARGB bitmap as PNG; the quality value is ignored for PNG. Each call
     * builds a new bitmap, and the bytes serve both as the photo and as every digit image.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Reads a private field declared on the target's own class. getDeclaredField does not search
     * superclasses and throws if the name is absent. The cast is unchecked, so a wrong T fails
     * only where the value is used.
     */
    private fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    @Test
    fun appliedClockFrameGetsARenderWithItsDigits() {
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(png()) }
        val zip = File(app.cacheDir, "digits.zip")
        // Entries 0_normal.png to 9_normal.png each hold the same PNG. use closes the stream,
        // which finishes the archive before the owner reads it.
        ZipOutputStream(zip.outputStream()).use { out ->
            (0..9).forEach {
                out.putNextEntry(ZipEntry("${it}_normal.png"))
                out.write(png())
                out.closeEntry()
            }
        }
        SystemHost.withoutSystemUi(app)
        val type = "clock_frame"
        val manager = ColorfulLifecycleManager
        manager.init(app)
        manager.registerLifecycleOwner(type)
        manager.initOwner(type, app)
        val info = EngineWallpaperInfo(
            lockWallpaper = "file://" + photo.path, originWallpaper = "file://" + photo.path,
            zipUri = "file://" + zip.path
        )
        // Flag 2 in WallpaperInfo is the key that the compute-colors texture and the render
        // registry are checked under below.
        manager.restoreOwner(app, type, BundleInfo(Bundle(), arrayListOf(WallpaperInfo(2, "", type, info))))
        manager.enterLifecycle(type)
        shadowOf(Looper.getMainLooper()).idle()

        val owner = manager.getRuntimeLifecycleOwners()[type]!!
        assertEquals(ColorfulWallpaperService::class.java.canonicalName, manager.getWallpaperServiceName())
        assertTrue(WallpaperComputeColors.getComputeColorsTexture(2)!!.isNotEmpty())
        // processManager is read from the owner and renderRegistry from it; the snapshot must hold
        // a render for key 2 only.
        val renders = field<RenderGroupImpl<MeltaDor>>(field<Any>(owner, "processManager"), "renderRegistry").snapshot()
        assertEquals(setOf(2), renders.keys)
        val render = renders[2]!!.videoRenderer as ClockFrameRender
        val coe = field<COEEngine>(render, "engine")
        assertEquals("clock.coz", coe.scenePath)
        // walk searches the lock directory recursively, so the digit image may sit at any depth
        // below it.
        assertTrue(File(File(app.filesDir, "clock_frame_wallpaper"), "clock_frame_wallpaper_lock").walk().any { it.name == "9_normal.png" })

        manager.exitLifecycle(type)
        shadowOf(Looper.getMainLooper()).idle()
        // coe was captured before the exit, so the release is checked on the same engine object
        // the render used.
        assertTrue(coe.isReleased)
    }

    @Test
    fun reappliedClockFrameWhoseLockWallpaperIsGoneSharesNoOldThumbnail() {
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(png()) }
        val model = LockClockFrameViewModel(app)
        model.applyConfig(app, 2, EngineWallpaperInfo(lockWallpaper = "file://" + photo.path))
        // The second path adds .gone to an existing file name, so it names a file that does not
        // exist; the thumbnail from the first apply must not be kept.
        model.applyConfig(app, 2, EngineWallpaperInfo(lockWallpaper = "file://" + photo.path + ".gone"))
        assertEquals("", model.shareThumbnailPath.value)
    }
}
