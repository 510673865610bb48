/*
 * Drives photo graffiti wallpaper rendering for the "wallpaper_photo_graffiti" lifecycle type. It
 * owns a render manager and a view-model store whose lifecycle callbacks land here. onInit must
 * run first: it stores the application and preferences, creates six view models, and forwards
 * scene changes to the manager. restore clears the cached wallpaper directory, initializes one
 * view model per wallpaper flag, and saves the flag list to preferences. onResume reads that list
 * back, builds one render config per mapped flag and hands them to the manager, which onDestroy
 * releases.
 */
package com.heytap.colorfulengine.wallpaper.sylalia

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModelProvider
import app.bundle.BundleInfo
import app.common.LogUtils
import app.file.FileUtil
import owner.LifecycleOwner
import annotations.MultiTypeLifecycle
import app.render4.SylaLiaRenderManager
import app.scene4.SceneViewModel
import app.storage.LifecycleViewOwner
import app.wallpaper2.WallpaperComputeColors
import com.heytap.colorfulengine.wallpaper.sylalia.model.EngineWallpaperInfo
import viewmodel.AodViewModel
import viewmodel.DesktopViewModel
import viewmodel.ExtraViewModel
import viewmodel.LockViewModel
import viewmodel.StaticViewModel
import viewmodel.UnlockViewModel
import wallpaper.graffiti.PhotoGraffitiConfig
import java.io.File

@MultiTypeLifecycle(type = "wallpaper_photo_graffiti")
class SylaLiaLifecycleOwner: LifecycleOwner, DefaultLifecycleObserver {
    private val manager = SylaLiaRenderManager()
    /**
     * The store registers this object as its observer, which is how the DefaultLifecycleObserver
     * callbacks below are reached.
     */
    private val modelStore = LifecycleViewOwner().apply { setObserver(this@SylaLiaLifecycleOwner) }
    /**
     * Stays null until onInit. onResume logs and returns while it is null.
     */
    private var application: Application? = null

    /**
     * Stays null until onInit. Before that, restore saves no flags and onResume returns early,
     * because both use safe calls.
     */
    private var flagPrefs: SharedPreferences? = null

    override val viewOwner get() = modelStore

    override fun onInit(application: Application) {
        LogUtils.debug("SylaLiaLifecycleOwner", "onInit")
        this.application = application
        // Created once, so a repeated onInit reuses the same preferences.
        if(flagPrefs == null) {
            flagPrefs = application.applicationContext.getSharedPreferences("sp_photo_graffiti_process_type", Context.MODE_PRIVATE)
        }
        // Each view model is created here with the Android factory. Later factory-less lookups on
        // modelStore then return these stored instances by class key.
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(StaticViewModel::class.java)
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(UnlockViewModel::class.java)
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(DesktopViewModel::class.java)
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(ExtraViewModel::class.java)
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(LockViewModel::class.java)
        ViewModelProvider(modelStore, ViewModelProvider.AndroidViewModelFactory(application)).get(AodViewModel::class.java)

        val sceneInfo = ViewModelProvider(modelStore).get(SceneViewModel::class.java).sceneInfo
        // Clearing first keeps a repeated onInit from stacking observers, so each scene change
        // reaches the manager once.
        sceneInfo.removeObservers(modelStore)
        sceneInfo.observe(modelStore) {
            LogUtils.debug("SylaLiaLifecycleOwner", "SystemViewModel sceneInfo: ${it.sceneId} ${it.enableAnim}")
            manager.onSceneChange(it)
        }
        LogUtils.debug("SylaLiaLifecycleOwner", "onInit")
    }

    override fun restore(application: Application, info: BundleInfo) {
        LogUtils.debug("SylaLiaLifecycleOwner", "onCommand")
        // The path is the canonical files dir plus "/photo_graffiti_wallpaper". It is emptied
        // before the new wallpaper infos are initialized.
        val wallpaperDir = application.filesDir.canonicalPath + File.separator + "photo_graffiti_wallpaper"
        FileUtil.deleteCacheDir(application, wallpaperDir)

        val flagList = mutableListOf<Int>()
        info.wallpaperInfos.forEach {
            // A failed decode falls back to a default EngineWallpaperInfo, so the view model is
            // still initialized.
            val engineWallpaperInfo = it.decodeEngineWallpaperInfo(EngineWallpaperInfo::class.java) ?: EngineWallpaperInfo()
            // Flag table: 1/33 desktop, 2/34 unlock, 3/35 static, 17 AOD, 18 lock, 19 extra.
            // onResume repeats this table, so the two must change together.
            val viewModel = when(it.flag) {
                1, 33 -> {
                    ViewModelProvider(modelStore).get(DesktopViewModel::class.java)
                }
                2, 34 -> {
                    ViewModelProvider(modelStore).get(UnlockViewModel::class.java)
                }
                3, 35 -> {
                    ViewModelProvider(modelStore).get(StaticViewModel::class.java)
                }
                17 -> {
                    ViewModelProvider(modelStore).get(AodViewModel::class.java)
                }
                18 -> {
                    ViewModelProvider(modelStore).get(LockViewModel::class.java)
                }
                19 -> {
                    ViewModelProvider(modelStore).get(ExtraViewModel::class.java)
                }
                else -> {
                    null
                }
            }
            if(viewModel != null) {
                viewModel.initialize(application, it.flag, engineWallpaperInfo)
            }
            // Unmapped flags are still recorded, so onResume later passes them to
            // WallpaperComputeColors with an empty image path.
            flagList.add(it.flag)
        }

        // 记录本次处理的壁纸类型，供onResume创建渲染时读取
        flagPrefs?.edit()?.putString("sp_photo_graffiti_process_type_flags",
            flagList.joinToString(",")
        )?.apply()
    }

    override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {
        super.onPause(owner)

    }

    override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
        super.onStart(owner)

    }

    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
        super.onStop(owner)

    }

    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
        super.onDestroy(owner)
        // Render resources are released only here, when the owner is destroyed.
        manager.release()
    }

    override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
        super.onResume(owner)
        val app = application
        if(app == null) {
            LogUtils.error("SylaLiaLifecycleOwner", "onResume application is null")
            return
        }
        val params = arrayListOf<PhotoGraffitiConfig>()
        val typeFlagContent = flagPrefs?.getString("sp_photo_graffiti_process_type_flags", "")
        // Null means the preferences were never created. Empty means no flags were saved. Either
        // way no renders are created.
        if(typeFlagContent.isNullOrEmpty()) {
            LogUtils.error("SylaLiaLifecycleOwner", "onResume flagContent is null")
            return
        }
        // Entries are parsed with toInt, which throws on any non-integer entry. restore writes
        // only Int values.
        val flagArray = typeFlagContent.split(",").map { it.toInt() }
        flagArray.forEach {
            var imagePath = ""
            val viewModel = when(it) {
                1, 33 -> {
                    ViewModelProvider(modelStore).get(DesktopViewModel::class.java)
                }
                2, 34 -> {
                    ViewModelProvider(modelStore).get(UnlockViewModel::class.java)
                }
                3, 35 -> {
                    ViewModelProvider(modelStore).get(StaticViewModel::class.java)
                }
                17 -> {
                    ViewModelProvider(modelStore).get(AodViewModel::class.java)
                }
                18 -> {
                    ViewModelProvider(modelStore).get(LockViewModel::class.java)
                }
                19 -> {
                    ViewModelProvider(modelStore).get(ExtraViewModel::class.java)
                }
                else -> {
                    null
                }
            }
            if(viewModel != null) {
                viewModel.logWallpaperMatrices(app)
                // The path is empty when the view model holds no info or no path.
                imagePath = viewModel.getEngineWallpaperInfo().value?.wallpaperImagePath ?: ""
                params.add(viewModel.createSylaLiaParams())
            }
            // Runs for every stored flag, mapped or not.
            WallpaperComputeColors.setComputeColorsTexture(it, imagePath)
        }
        // Configs follow the stored flag order and include only mapped flags. Example: "33,5"
        // yields one desktop config.
        manager.createRenders(app, params)
        LogUtils.debug("SylaLiaLifecycleOwner", "onResume flagArray: $flagArray")
    }

}
