/*
 * Tests apply a photo graffiti wallpaper through ColorfulLifecycleManager, then create
 * ColorfulWallpaperService and check what its engine shows. apply saves the template type and
 * flag, registers and restores the owner with three generated PNG paths, and exits all lifecycles
 * before the service starts. The first test binds an engine to flag 2, gives it a 1080 by 2400
 * surface through a minimal SurfaceHolder, and reads the owner's render map and scene through
 * private fields. The second test waits for the engine to report colors, then rebinds it to flag 1
 * and expects no colors. SystemHost supplies the unbindable system components and the flag binding
 * for both.
 */
package com.heytap.colorfulengine.wallpaper.service

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.RuntimeEnvironment
import app.bundle.BundleInfo
import app.graffiti.SylaLiaView
import app.render.RenderGroupImpl
import app.wallpaper2.WallpaperComputeColors
import app.wallpaper2.WallpaperTrigger
import com.heytap.colorfulengine.lifecycle.model.WallpaperInfo
import com.heytap.colorfulengine.wallpaper.sylalia.model.EngineWallpaperInfo
import com.oplus.vfxsdk.naive.COEEngine
import lifecycle2.ColorfulLifecycleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Photo graffiti (wallpaper_photo_graffiti) on the lock screen: the data an earlier apply left,
 * shown by ColorfulWallpaperService after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class ColorfulWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val type = "wallpaper_photo_graffiti"

    private fun image(name: String): String {
        // Each call writes a blank 40 by 80 ARGB bitmap as PNG into the cache dir; the same name
        // overwrites the earlier file.
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "file://" + file.path
    }

    private fun apply(flag: Int) {
        // The system UI services are made unbindable before init, so any bind the manager attempts
        // fails at once instead of waiting.
        SystemHost.withoutSystemUi(app)
        val manager = ColorfulLifecycleManager
        manager.init(app)
        // The type list and the flag list are saved side by side, one entry each, with the flag
        // passed in.
        manager.saveTemplateTypes(listOf(type))
        manager.saveWallpaperFlags(listOf(flag))
        manager.registerLifecycleOwner(type)
        manager.initOwner(type, app)
        val info = EngineWallpaperInfo(wallpaperImagePath = image("back"), frontImagePath = image("front"), depthImagePath = image("depth"))
        // The restore bundle carries an empty Bundle and one WallpaperInfo that ties the flag and
        // type to the three images.
        manager.restoreOwner(app, type, BundleInfo(Bundle(), arrayListOf(WallpaperInfo(flag, "", type, info))))
        // Leaving every lifecycle ends the runtime state of the apply; the first test then checks
        // that the owner is registered again once the service is created.
        manager.exitAllLifecycles()
        shadowOf(Looper.getMainLooper()).idle()
    }


    /**
     * The cast to T is unchecked because of erasure, so a wrong type surfaces only where the
     * caller uses the value.
     */
    private fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    @Test
    fun restartedServiceShowsTheAppliedPhotoGraffitiOnItsSurface() {
        apply(2)
        val service = Robolectric.buildService(ColorfulWallpaperService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ColorfulLifecycleManager.isOwnerRegistered(type))
        // After the service starts, the texture recorded for compute colors on flag 2 is a path
        // ending in wallpaper_image.
        assertTrue(WallpaperComputeColors.getComputeColorsTexture(2)!!.endsWith("wallpaper_image"))

        val engine = service.onCreateEngine() as ColorfulWallpaperService.ColorfulEngine
        // bind puts flag 2 into the engine's system wrapper, which is the screen the engine takes
        // itself to draw.
        SystemHost.bind(engine, 2)
        // A Surface over SurfaceTexture(0) gives the engine a real surface object; the holder's
        // canvas methods return null and its frame matches the size passed to onSurfaceChanged.
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder {
            override fun addCallback(callback: SurfaceHolder.Callback?) {}
            override fun removeCallback(callback: SurfaceHolder.Callback?) {}
            override fun isCreating() = false
            override fun setType(type: Int) {}
            override fun setFixedSize(width: Int, height: Int) {}
            override fun setSizeFromLayout() {}
            override fun setFormat(format: Int) {}
            override fun setKeepScreenOn(screenOn: Boolean) {}
            override fun lockCanvas(): Canvas? = null
            override fun lockCanvas(dirty: Rect?): Canvas? = null
            override fun unlockCanvasAndPost(canvas: Canvas?) {}
            override fun getSurfaceFrame() = Rect(0, 0, 1080, 2400)
            override fun getSurface() = surface
        }
        engine.onCreate(holder)
        engine.onSurfaceChanged(holder, 1, 1080, 2400)
        // Hiding and then showing the engine passes it through a visibility change into the
        // visible state.
        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)

        val owner = ColorfulLifecycleManager.getRuntimeLifecycleOwners()[type]!!
        // The owner's private manager holds a renderMap; its snapshot keys show which flags have a
        // render, here exactly flag 2.
        val renders = field<RenderGroupImpl<SylaLiaView>>(field<Any>(owner, "manager"), "renderMap").snapshot()
        assertEquals(setOf(2), renders.keys)
        // The COE engine inside the render carries the scene and the size; its width 1080 is the
        // surface width given above.
        val coe = field<COEEngine>(renders[2]!!.getEngine(), "engine")
        assertEquals("photo/photo_graffiti.coz", coe.scenePath)
        assertEquals(1080, coe.width)
        // Showing the wallpaper on flag 2 leaves the trigger flag for 2 set.
        assertTrue(WallpaperTrigger.getBooleanFlag(2))
    }

    @Test
    fun engineMovedToAFlagWithoutATextureStopsReportingTheOldColors() {
        apply(2)
        val service = Robolectric.buildService(ColorfulWallpaperService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val engine = service.onCreateEngine() as ColorfulWallpaperService.ColorfulEngine
        SystemHost.bind(engine, 2)
        engine.onCreate(engine.surfaceHolder)
        // Colors arrive without a looper idle here, so the loop polls up to 100 times at 50 ms,
        // about 5 seconds, and stops at the first non-null result.
        for (i in 0 until 100) {
            if (engine.onComputeColors() != null) break
            Thread.sleep(50)
        }
        assertNotNull("colors of the flag-2 texture", engine.onComputeColors())

        // Home and lock together (3) have no texture of their own.
        SystemHost.bind(engine, 1)
        // Rebinding changes only the wrapper's flag; the engine learns of it through
        // onWallpaperFlagsChanged, and after an idle it reports no colors.
        engine.onWallpaperFlagsChanged(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(engine.onComputeColors())
    }
}
