/*
 * Hosts the live-photo video wallpaper. restore() sends incoming wallpaper data down one of two
 * paths: an old path that hands the bundle to a single LivePhotoViewModel, or a new path that
 * gives each wallpaper info to a view model chosen by its flag. It then records in shared
 * preferences which path ran and, for the new path, which flags were applied. onInit() must run
 * first, because it stores the application, opens those preferences and creates the view models.
 * onResume() reads the record back and rebuilds the renders from the matching view models, and
 * onDestroy() releases them.
 */
package com.heytap.colorfulengine.wallpaper.livephoto

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModelProvider
import annotations.LifecycleOwnerType
import annotations.MultiTypeLifecycle
import app.bundle.BundleInfo
import app.common.LogUtils
import app.common.uxThreadCoroutineScope
import app.livephoto.LivePhotoViewModel
import owner.LifecycleOwner
import app.scene4.SceneViewModel
import app.storage.LifecycleViewOwner
import app.video.render.VideoRenderManager
import app.wallpaper2.WallpaperComputeColors
import com.heytap.colorfulengine.wallpaper.livephoto.model.VideoEngineWallpaperInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import livephoto.AllFoldVideoViewModel
import livephoto.AllVideoViewModel
import livephoto.DesktopFoldVideoViewModel
import livephoto.DesktopVideoViewModel
import livephoto.UnlockFoldVideoViewModel
import livephoto.UnlockVideoViewModel
import video.VideoFileUtils
import video.render.config.VideoRenderConfig

/**
 * Acts both as the owner and as the observer of its own lifecycleViewOwner, which calls back into
 * onResume() and onDestroy().
 */
@MultiTypeLifecycle(type = "wallpaper_video")
@LifecycleOwnerType(type = "live_photo")
class VideoLifecycleOwner : LifecycleOwner, DefaultLifecycleObserver {

    /**
     * Null until onInit() runs. onResume() stops early while it is null, and onDestroy() passes it
     * to release as it is.
     */
    private var application: Application? = null

    companion object {
        private const val TAG = "VideoLifecycleOwner"
        /**
         * Cache directory that is wiped and recreated on every new-path restore().
         */
        private const val VIDEO_DIR = "live_photo_wallpaper"
        /**
         * Name of the private preferences file that holds the process record.
         */
        private const val VIDEO_PROCESS_TYPE = "sp_live_photo_process_type"
        /**
         * Holds PROCESS_TYPE_OLD or PROCESS_TYPE_NEW, so onResume() knows which path restore()
         * last took.
         */
        private const val VIDEO_PROCESS_TYPE_KEY = "sp_live_photo_process_type_key"
        /**
         * Holds the applied flags joined by commas, in the order restore() saw them.
         */
        private const val VIDEO_PROCESS_TYPE_FLAGS_KEY = "sp_live_photo_process_type_flags"
        private const val PROCESS_TYPE_OLD = "0"
        private const val PROCESS_TYPE_NEW = "1"
    }

    private val renderManager: VideoRenderManager = VideoRenderManager()

    /**
     * Opened in onInit(). Before that, every read and write goes through a safe call and is
     * skipped, so onResume() reads the old path by default.
     */
    private var sharedPreferences: SharedPreferences? = null

    override fun restore(application: Application, bundleInfo: BundleInfo) {
        val bundle = bundleInfo.bundle
        // The old path is taken only when a bundle is present and there are no wallpaper infos. A
        // null bundle always takes the new path.
        if (bundle == null || bundleInfo.wallpaperInfos.isNotEmpty()) {
            LogUtils.debug(TAG, "onCommand run new process")
            // Clears files left by an earlier restore before the new infos are applied.
            VideoFileUtils.deleteCacheDir(application, VIDEO_DIR)
            VideoFileUtils.ensureDirectory(application, VIDEO_DIR)
            val taskList = ArrayList<Job>()
            val flagArrayList = ArrayList<Int>()
            val wallpaperInfos = bundleInfo.wallpaperInfos
            val taskCount = wallpaperInfos.size
            for (wallpaperInfo in wallpaperInfos) {
                // A null decode result falls back to a default VideoEngineWallpaperInfo, so the
                // view model is still updated.
                val engineInfo =
                    wallpaperInfo.decodeEngineWallpaperInfo(VideoEngineWallpaperInfo::class.java) ?: VideoEngineWallpaperInfo()
                val flag = wallpaperInfo.flag
                // Flags 33, 34 and 35 are handled by the same view models as 1, 2 and 3
                val task: (() -> Unit)? = when (flag) {
                    1, 33 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(DesktopVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    2, 34 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(UnlockVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    3, 35 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(AllVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    // Flags 17, 18 and 19 go to the fold view models. Any other flag gets no task,
                    // but it is still added to the flag list.
                    17 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(DesktopFoldVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    18 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(UnlockFoldVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    19 -> {
                        {
                            ViewModelProvider(getLifecycle()).get(AllFoldVideoViewModel::class.java)
                                .updateEditorData(application, flag, engineInfo)
                        }
                    }

                    else -> null
                }
                // A single info runs inline on the calling thread. With several infos, each task
                // is wrapped in a Job from uxThreadCoroutineScope and collected, so the tasks can
                // run together below.
                if (taskCount == 1) {
                    task?.invoke()
                } else {
                    val deferred = uxThreadCoroutineScope {
                        task?.invoke()
                    }
                    taskList.add(deferred)
                }
                flagArrayList.add(flag)
            }

            if (taskList.isNotEmpty()) {
                // Start all tasks together and wait until each has finished
                runBlocking {
                    taskList.forEach { it.start() }
                    taskList.forEach { it.join() }
                }
                // Each job has already finished at this point, because of the joins above.
                taskList.forEach { it.cancel() }
            }

            // For example, infos with flags 1 and 18 store "1,18". onResume() splits this back
            // into 1 and 18 and rebuilds the renders in that order.
            sharedPreferences
                ?.edit()
                ?.putString(VIDEO_PROCESS_TYPE_FLAGS_KEY, flagArrayList.joinToString(","))
                ?.apply()
            sharedPreferences
                ?.edit()
                ?.putString(VIDEO_PROCESS_TYPE_KEY, PROCESS_TYPE_NEW)
                ?.apply()
        } else {
            LogUtils.debug(TAG, "onCommand run old process")
            // bundle is non-null here, because the null case took the branch above.
            val livePhotoViewModel = ViewModelProvider(getLifecycle()).get(LivePhotoViewModel::class.java)
            livePhotoViewModel.restore(application, bundle)
            sharedPreferences?.edit()?.putString(VIDEO_PROCESS_TYPE_KEY, PROCESS_TYPE_OLD)?.apply()
        }
    }

    /**
     * viewOwner and getLifecycle() return the same lifecycleViewOwner. It serves as both the
     * ViewModel store and the lifecycle for every view-model lookup and observer in this class.
     */
    override val viewOwner: LifecycleViewOwner get() = lifecycleViewOwner

    fun getLifecycle(): LifecycleViewOwner {
        return lifecycleViewOwner
    }

    override fun onInit(application: Application) {
        this.application = application
        // Opens the preferences only once, even if onInit() runs again.
        if (sharedPreferences == null) {
            sharedPreferences =
                application.applicationContext.getSharedPreferences(VIDEO_PROCESS_TYPE, Context.MODE_PRIVATE)
        }
        renderManager.init(application)

        // Creating each view model here with the Android factory puts it in the owner's store. The
        // later factory-less ViewModelProvider(getLifecycle()) calls in restore() and onResume()
        // then get these same instances back.
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(LivePhotoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(AllVideoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(UnlockVideoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(DesktopVideoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(AllFoldVideoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(UnlockFoldVideoViewModel::class.java)
        ViewModelProvider(getLifecycle(), ViewModelProvider.AndroidViewModelFactory(application)).get(DesktopFoldVideoViewModel::class.java)

        val systemViewModel = ViewModelProvider(getLifecycle()).get(SceneViewModel::class.java)
        // Removing earlier observers first keeps a repeated onInit() from registering the scene
        // callback twice.
        systemViewModel.sceneInfo.removeObservers(getLifecycle())
        systemViewModel.sceneInfo.observe(getLifecycle()) {
            LogUtils.debug(TAG, "SystemViewModel sceneInfo: $it")
            renderManager.onSceneChange(it)
        }
        LogUtils.debug(TAG, "onInit")
    }

    /**
     * The index is ignored. The result is the live-photo view model's service name, or a fixed
     * placeholder text while that name is unset.
     */
    override fun getValue(index: Int): String {
        val livePhotoViewModel = ViewModelProvider(getLifecycle()).get(LivePhotoViewModel::class.java)
        val serviceName = livePhotoViewModel.wallpaperServiceName.value ?: "wallpaperServiceName empty"
        LogUtils.debug(TAG, "onCallResult: $serviceName")
        return serviceName
    }

    override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {

    }

    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
        super.onDestroy(owner)
        LogUtils.debug(TAG, "onDestroy")
        // Releases the renders set up in onInit() and onResume().
        renderManager.release(application)
    }

    override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {

    }

    override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
        super.onResume(owner)
        LogUtils.debug(TAG, "onResume")
        // If onResume() arrives before onInit(), there is no application to build renders with.
        if (application == null) {
            LogUtils.error(TAG, "onResume application is null")
            return
        }
        // A missing key and missing preferences both read as the old path.
        val processType = sharedPreferences?.getString(VIDEO_PROCESS_TYPE_KEY, PROCESS_TYPE_OLD) ?: PROCESS_TYPE_OLD
        if (processType == PROCESS_TYPE_OLD) {
            val livePhotoViewModel = ViewModelProvider(getLifecycle()).get(LivePhotoViewModel::class.java)
            // attach returns the view model, and its render config replaces the current renders.
            livePhotoViewModel.attach(application!!).also {
                renderManager.resetRenders(application!!, it.getRenderConfig(it))
            }
        } else {
            val flagArray = ArrayList<Int>()
            val videoParamList = ArrayList<VideoRenderConfig>()
            // Each comma-separated entry is parsed back to an Int, keeping the order restore()
            // wrote.
            sharedPreferences?.getString(VIDEO_PROCESS_TYPE_FLAGS_KEY, "")?.split(",")?.forEach {
                flagArray.add(it.toInt())
            }
            flagArray.forEach {
                // Uses the same flag-to-view-model mapping as restore(). Flags 1 and 33, 2 and 34,
                // and 3 and 35 each resolve to the same view model instance. Unknown flags yield
                // null and are skipped below.
                val viewModel = when (it) {
                    1, 33 -> {
                        ViewModelProvider(getLifecycle()).get(DesktopVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    2, 34 -> {
                        ViewModelProvider(getLifecycle()).get(UnlockVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    3, 35 -> {
                        ViewModelProvider(getLifecycle()).get(AllVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    17 -> {
                        ViewModelProvider(getLifecycle()).get(DesktopFoldVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    18 -> {
                        ViewModelProvider(getLifecycle()).get(UnlockFoldVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    19 -> {
                        ViewModelProvider(getLifecycle()).get(AllFoldVideoViewModel::class.java).initLateEditor(application!!)
                    }

                    else -> null
                }
                viewModel?.let { editorViewModel ->
                    // Prefer the compute-colors path, fall back to the share thumbnail
                    val texturePath = editorViewModel.computeColorsPath.value.takeIf {
                        !it.isNullOrEmpty()
                    } ?: editorViewModel.shareThumbnailPath.value.orEmpty()
                    // it is the flag, so each flag gets its own compute-colors texture.
                    WallpaperComputeColors.setComputeColorsTexture(it, texturePath)
                    videoParamList.add(editorViewModel.buildVideoParams())
                }
            }
            // The renders are reset with one config per recognised flag, in stored order. For
            // example, "1,18" gives the desktop config followed by the unlock fold config.
            renderManager.resetRenders(application!!, videoParamList)
            LogUtils.debug(TAG, "onResume flagArray: " + flagArray)
        }
        LogUtils.debug(TAG, "onResume processType: $processType")
    }

    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {

    }

    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {

    }

    /**
     * Registers this class as the observer, so onResume() and onDestroy() follow this owner's
     * lifecycle.
     */
    private val lifecycleViewOwner: LifecycleViewOwner = LifecycleViewOwner().apply {
        setObserver(this@VideoLifecycleOwner)
    }

}
