/*
 * Connects clock-frame wallpapers to an engine lifecycle and a render manager. restore decodes
 * each incoming wallpaper entry, configures the matching view model held in the registry's store,
 * and saves the list of flags to shared preferences. onResume later reads that list back, asks
 * each view model for a render config and hands them all to the render manager. onInit must run
 * first, because it sets the application and preferences that the other paths read, and it also
 * routes scene changes to the render manager.
 */
package com.heytap.colorfulengine.wallpaper.clockframe

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import annotations.MultiTypeLifecycle
import app.bundle.BundleInfo
import app.clockframe.AllClockFrameFoldViewModel
import app.clockframe.AllClockFrameViewModel
import app.clockframe.LockClockFrameFoldViewModel
import app.clockframe.LockClockFrameViewModel
import meltador.ClockFrameRenderManager
import app.wallpaper2.WallpaperComputeColors
import com.heytap.colorfulengine.wallpaper.clockframe.model.EngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.service.ColorfulWallpaperService
import app.common.LogUtils
import app.common.ScreenUtil
import owner.LifecycleOwner as EngineLifecycle
import app.file.FileUtil
import app.storage.LifecycleViewOwner
import app.clockframe.render.ClockFrameRenderConfig
import app.scene4.SceneViewModel
import java.io.File

/**
 * Registers this owner under the clock_frame lifecycle type; it is both the engine lifecycle and
 * the observer of its own registry.
 */
@MultiTypeLifecycle(type = "clock_frame")
class ClockFrameLifecycleOwner: EngineLifecycle, DefaultLifecycleObserver {
    companion object {
        private const val TAG = "ClockFrameLifecycleOwner"
        private const val SP_CLOCK_FRAME_PROCESS_TYPE = "sp_clock_frame_process_type"
        private const val SP_CLOCK_FRAME_PROCESS_TYPE_FLAGS = "sp_clock_frame_process_type_flags"
    }
    private var application: Application? = null
    private var sharedPreferences: SharedPreferences? = null
    private val processManager = ClockFrameRenderManager()
    /**
     * The registry reports its lifecycle events back to this object, so onResume and onDestroy
     * below run on the registry's transitions.
     */
    private val registry = LifecycleViewOwner().also {
        it.setObserver(this)
    }

    override fun restore(application: Application, bundleInfo: BundleInfo) {
        val bundle = bundleInfo.bundle
        LogUtils.debug(TAG, "onCommand run new process")
        // Clears the clock_frame_wallpaper folder under the app's files directory before the new
        // entries are configured.
        FileUtil.deleteCacheDir(application, "${application.filesDir.canonicalPath}${File.separator}clock_frame_wallpaper")
        val processTypeArray = arrayListOf<Int>()
        bundleInfo.wallpaperInfos.forEach { wallpaperInfo ->
            LogUtils.debug(TAG, "onCommand wallpaperInfo:${wallpaperInfo.flag} ScreenUtil.isPadDevices() ${ScreenUtil.isTablet()}")
            // An entry that does not decode falls back to a default EngineWallpaperInfo, so
            // applyConfig always receives a non-null value.
            val engineWallpaperInfo = wallpaperInfo.decodeEngineWallpaperInfo(EngineWallpaperInfo::class.java) ?: EngineWallpaperInfo()
            // Flags 18 and 19 choose between the plain and the Fold view model by screen type;
            // 2/34 and 3/35 map to fixed classes.
            val viewModelClass =
                when (wallpaperInfo.flag) {
                    18 -> if (ScreenUtil.isFoldableLargeScreen(application)) LockClockFrameViewModel::class.java else LockClockFrameFoldViewModel::class.java
                    19 -> if (ScreenUtil.isFoldableLargeScreen(application)) AllClockFrameViewModel::class.java else AllClockFrameFoldViewModel::class.java
                    2, 34 -> LockClockFrameViewModel::class.java
                    3, 35 -> AllClockFrameViewModel::class.java
                    else -> {
                        null
                    }
                }
            // Unknown flags are still recorded, only no view model is configured for them
            if (viewModelClass != null) {
                val viewModel = ViewModelProvider(registry)[viewModelClass]
                viewModel.applyConfig(application , wallpaperInfo.flag, engineWallpaperInfo)
            }
            processTypeArray.add(wallpaperInfo.flag)
            // Preferences are rewritten after every entry with all flags seen so far, so flags 2
            // then 19 leave "2,19"; nothing is stored if onInit has not set the preferences.
            sharedPreferences?.edit()?.putString(SP_CLOCK_FRAME_PROCESS_TYPE_FLAGS, processTypeArray.joinToString(separator = ","))?.apply()
        }
    }

    override val viewOwner: LifecycleViewOwner
        get() = registry

    override fun onInit(application: Application) {
        this.application = application
        // Preferences are opened once and reused on later onInit calls.
        if (sharedPreferences == null) {
            sharedPreferences = application.applicationContext.getSharedPreferences(
                SP_CLOCK_FRAME_PROCESS_TYPE, Context.MODE_PRIVATE)
        }
        processManager.init(application)
        // Each view model is created here with the application factory, so later lookups through
        // ViewModelProvider(registry) get the instance already in the registry's store.
        ViewModelProvider(registry, ViewModelProvider.AndroidViewModelFactory(application))[AllClockFrameViewModel::class.java]
        ViewModelProvider(registry, ViewModelProvider.AndroidViewModelFactory(application))[LockClockFrameViewModel::class.java]
        ViewModelProvider(registry, ViewModelProvider.AndroidViewModelFactory(application))[AllClockFrameFoldViewModel::class.java]
        ViewModelProvider(registry, ViewModelProvider.AndroidViewModelFactory(application))[LockClockFrameFoldViewModel::class.java]
        val sceneInfoData = ViewModelProvider(registry)[SceneViewModel::class.java].sceneInfo
        // Removing earlier observers first keeps repeated onInit calls from forwarding each scene
        // change more than once.
        sceneInfoData.removeObservers(registry)
        sceneInfoData.observe(registry) { sceneInfo ->
            LogUtils.debug(TAG, "SystemViewModel: ${sceneInfo.sceneId} ${sceneInfo.enableAnim}")
            processManager.onSceneChange(sceneInfo)
        }
        LogUtils.debug(TAG, "onInit")
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        LogUtils.debug(TAG, "onResume")
        if (application == null) {
            LogUtils.error(TAG, "onResume application is null")
            return
        }
        val renderConfigArray = arrayListOf<ClockFrameRenderConfig>()
        val flagArray = arrayListOf<Int>()
        // An empty stored value splits to a single empty string, which is skipped; "2,19" yields
        // [2, 19].
        sharedPreferences?.getString(SP_CLOCK_FRAME_PROCESS_TYPE_FLAGS, "")?.split(",")?.forEach {
            if (it.isNotEmpty()) {
                flagArray.add(it.toInt())
            }
        }
        flagArray.forEach { wallpaperType ->
            val viewModelClass =
                when (wallpaperType) {
                    // A null application here ends onResume entirely, not just this entry.
                    18, 19 -> if (wallpaperType == 18) {application ?: return
                        if (ScreenUtil.isFoldableLargeScreen(application!!)) LockClockFrameViewModel::class.java else LockClockFrameFoldViewModel::class.java
                    } else {application ?: return
                        if (ScreenUtil.isFoldableLargeScreen(application!!)) AllClockFrameViewModel::class.java else AllClockFrameFoldViewModel::class.java
                    }
                    2, 34 -> LockClockFrameViewModel::class.java
                    3, 35 -> AllClockFrameViewModel::class.java
                    else -> {
                        // Unknown flags contribute no render config.
                        return@forEach
                    }
                }
            // The view model returned by applyLateEditorMatrix supplies both the thumbnail path
            // and the render config.
            val matchViewModelByLateRenderThread = ViewModelProvider(registry)[viewModelClass].applyLateEditorMatrix(application!!)
            // A missing thumbnail path is passed on as an empty string under this wallpaper flag.
            val cacheTexturePath =  matchViewModelByLateRenderThread.shareThumbnailPath.value ?: ""
            WallpaperComputeColors.setComputeColorsTexture(wallpaperType, cacheTexturePath)
            renderConfigArray.add(matchViewModelByLateRenderThread.createRenderConfig())
        }
        // Configs are passed in the order the flags were stored, and the list is empty when no
        // flag matched.
        processManager.setRenderConfigs(application!!, renderConfigArray)
        LogUtils.debug(TAG, "onResume flagArray: $flagArray")
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        LogUtils.debug(TAG, "onDestroy")
        // Releases the render manager using the application stored by onInit.
        processManager.release(application!!)
    }

    /**
     * Ignores index and returns the canonical name of ColorfulWallpaperService.
     */
    override fun getValue(index: Int): String {
        return ColorfulWallpaperService::class.java.canonicalName.also {
            LogUtils.debug(TAG, "onCallResult: $it")
        }
    }
}
