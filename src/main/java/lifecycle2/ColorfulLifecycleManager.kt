/*
 * Keeps a process-wide registry that maps annotated type strings to LifecycleOwner class names,
 * and creates owners on demand into a runtime map. Callers move owners through Lifecycle states in
 * a fixed order: INITIALIZED, CREATED, STARTED, RESUMED on enter, and STARTED, CREATED, DESTROYED
 * on exit. After exit, each owner's ViewModel store is cleared and the owner is dropped. A
 * SmoothTransitionProxy engine reports scene changes through SceneChangeNotifier, which stores the
 * latest SceneInfo and posts it to every owner's SceneViewModel. init must run first: it fills the
 * config maps and opens the SharedPreferences that hold template types and wallpaper flags as
 * comma-joined strings.
 */
package lifecycle2

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider

import app.bundle.BundleInfo
import app.common.LogUtils
import app.scene4.SceneViewModel
import app.storage.SmoothTransitionProxy
import app.util.ClassUtil

import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.heytap.colorfulengine.wallpaper.service.ColorfulWallpaperService

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import annotations.LifecycleOwnerType
import annotations.MultiTypeLifecycle

import owner.LifecycleOwner
import owner.SceneChangeListener

/**
 * As an object, all state exists once per process; only the three maps are concurrent, while
 * sceneEngine, preferences, sceneInfo and enabled are plain fields.
 */
object ColorfulLifecycleManager {

    private const val TAG = "ColorfulLifecycleManager"

    // 配置映射表
    private val lifecycleConfigMap = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Both config maps go from an annotation type string to a class name; a class carrying both
     * annotations appears in both maps.
     */
    private val multiTypeLifecycleConfigMap = java.util.concurrent.ConcurrentHashMap<String, String>()

    // LifecycleOwner实例缓存
    private val runtimeLifecycleOwnerMap = java.util.concurrent.ConcurrentHashMap<String, LifecycleOwner>()

    // 对外暴露运行时映射表
    fun getRuntimeLifecycleOwners(): ConcurrentHashMap<String, LifecycleOwner> = runtimeLifecycleOwnerMap

    // 全局环境
    private var sceneEngine: SmoothTransitionProxy? = null
    /**
     * Stays null until init runs; until then the save methods do nothing and the load methods
     * return empty lists.
     */
    private var preferences: SharedPreferences? = null
    // 全局场景信息
    private var sceneInfo = SceneInfo()

    // 配置参数
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun getWallpaperServiceName(): String? {
        return ColorfulWallpaperService::class.java.canonicalName
    }

    // 壁纸类型记录
    val wallpaperFlags = arrayListOf<Int>()

    /**
     * Class.forName is called with initialize=false, so classes are looked up without running
     * their static initialisers; a name that cannot be loaded throws out of the loop, leaving
     * later classes unregistered.
     */
    private fun registerLifecycleClasses(application: Application) {
        val classNames: List<String> = ClassUtil.readServiceImplementations(LifecycleOwner::class.java)
        classNames.forEach {
            // 反射获取类的LifecycleOwnerType注解并初始化
            val currentClass = Class.forName(it, false, application.classLoader)
            // A missing annotation yields an empty string, which is never stored; for a type
            // already claimed, the first class keeps it and later ones are only logged.
            val singleType = currentClass.getAnnotation(LifecycleOwnerType::class.java)?.type ?: ""
            if (singleType.isNotEmpty() && !lifecycleConfigMap.containsKey(singleType)) {
                lifecycleConfigMap[singleType] = it
                LogUtils.debug(TAG, "Load LifecycleOwner type[$singleType]:$it")
            } else {
                LogUtils.warn(TAG, "Load LifecycleOwner type[$singleType] failed, type already exist")
            }

            // 反射获取类的MultiTypeLifecycle注解并初始化
            val multiType = currentClass.getAnnotation(MultiTypeLifecycle::class.java)?.type ?: ""
            if (multiType.isNotEmpty() && !multiTypeLifecycleConfigMap.containsKey(multiType)) {
                multiTypeLifecycleConfigMap[multiType] = it
                LogUtils.debug(TAG, "Load LifecycleOwner multiType[$multiType]:$it")
            } else {
                LogUtils.warn(TAG, "Load LifecycleOwner multiType[$multiType] failed, multiType already exist")
            }
        }
    }

    /**
     * 注册
     */
    fun registerLifecycleOwner(type: String) {
        // 解析类名
        val ownerClassName = when {
            // The single-type map is checked first, so if both maps define the same type, the
            // single-type class is used.
            lifecycleConfigMap.containsKey(type) -> lifecycleConfigMap[type]
            multiTypeLifecycleConfigMap.containsKey(type) -> multiTypeLifecycleConfigMap[type]
            else -> null
        }

        if (ownerClassName == null) {
            LogUtils.warn(TAG, "LifecycleOwner type not found in config: $type")
            return
        }

        // At most one owner exists per type; a repeated call keeps the existing instance.
        if (runtimeLifecycleOwnerMap.containsKey(type)) {
            LogUtils.warn(TAG, "LifecycleOwner already registered for type: $type")
            return
        }

        // The owner is stored only when creation returns non-null; otherwise nothing is registered
        // and a later call may retry.
        val owner = ClassUtil.createInstance(ownerClassName, LifecycleOwner::class.java)

        if (owner != null) {
            runtimeLifecycleOwnerMap[type] = owner
            LogUtils.debug(TAG, "LifecycleOwner registered for type: $type")
        } else {
            LogUtils.error(TAG, "Failed to create instance for type: $type")
        }
    }

    /**
     * 根据isMultiType清理多余的lifecycleType
     */
    fun releaseMutexType(isMultiType: Boolean) {
        // The keys are copied to a list so that unregisterLifecycleOwner can remove entries while
        // the loop runs.
        val currentRuntimeType = runtimeLifecycleOwnerMap.keys.toList()
        if (currentRuntimeType.isEmpty()) {
            LogUtils.debug(TAG, "releaseMutexType currentRuntimeType is empty, isMultiType:$isMultiType")
            return
        }
        // With isMultiType true, every running type not in lifecycleConfigMap is dropped; with
        // false, every type not in multiTypeLifecycleConfigMap is dropped. Example: running {a,
        // b}, kept keys {a}, so b is unregistered.
        val newTemplateConfigType = if (isMultiType) lifecycleConfigMap.keys else multiTypeLifecycleConfigMap.keys
        val types = currentRuntimeType - newTemplateConfigType
        if (types.isNotEmpty()) {
            types.forEach {
                unregisterLifecycleOwner(it)
            }
            LogUtils.debug(TAG, "releaseMutexType Removed types: $types isMultiType:$isMultiType")
        } else {
            LogUtils.debug(TAG, "releaseMutexType No types to remove isMultiType:$isMultiType")
        }
    }

    /**
     * 释放所有的LifecycleOwner
     */
    fun releaseAllOwners() {
        // Each ViewModel store is cleared before the map is emptied, so the owners' ViewModels are
        // cleared as well as dereferenced.
        runtimeLifecycleOwnerMap.forEach { (_, lifecycleOwner) ->
            lifecycleOwner.viewOwner.clearViewModelStore()
        }
        runtimeLifecycleOwnerMap.clear()
    }

    /**
     * 卸载指定类型
     */
    fun unregisterLifecycleOwner(type: String) {
        // An unknown type is a no-op for both the clear and the remove.
        runtimeLifecycleOwnerMap[type]?.viewOwner?.clearViewModelStore()
        runtimeLifecycleOwnerMap.remove(type)

    }

    /**
     * 销毁引擎
     */
    fun destroyEngine(context: Context) {
        // Resetting sceneInfo means owners initialised after a restart start from a default scene
        // id, not the previous engine's one.
        sceneInfo = SceneInfo()
        sceneEngine?.release(context)
        sceneEngine = null
    }

    /**
     * 启动引擎
     */
    fun startEngine(context: Context) {
        // An existing proxy is reused, but init is invoked on every startEngine call.
        if (sceneEngine == null) {
            sceneEngine = SmoothTransitionProxy(context, SceneChangeNotifier())
        }
        sceneEngine?.init()
    }

    /**
     * 启动所有生命周期
     */
    fun enterAllLifecycles() {
        LogUtils.debug(TAG, "lifecycleEnter")
        // Every registered owner receives all four states in ascending order.
        dispatchStateToAll(Lifecycle.State.INITIALIZED)
        dispatchStateToAll(Lifecycle.State.CREATED)
        dispatchStateToAll(Lifecycle.State.STARTED)
        dispatchStateToAll(Lifecycle.State.RESUMED)
    }

    /**
     * 启动单个生命周期
     */
    fun enterLifecycle(type: String) {
        LogUtils.debug(TAG, "lifecycleEnter type:$type")
        dispatchState(type, Lifecycle.State.INITIALIZED)
        dispatchState(type, Lifecycle.State.CREATED)
        dispatchState(type, Lifecycle.State.STARTED)
        dispatchState(type, Lifecycle.State.RESUMED)
    }

    /**
     * 退出所有生命周期
     */
    fun exitAllLifecycles() {
        LogUtils.debug(TAG, "lifecycleExit")
        // States step back down from RESUMED; releaseAllOwners then empties the runtime map, so
        // types must be registered again before any later enter.
        dispatchStateToAll(Lifecycle.State.STARTED)
        dispatchStateToAll(Lifecycle.State.CREATED)
        dispatchStateToAll(Lifecycle.State.DESTROYED)
        releaseAllOwners()
    }

    /**
     * 退出单个生命周期
     */
    fun exitLifecycle(type: String) {
        LogUtils.debug(TAG, "lifecycleEnter type:$type")
        dispatchState(type, Lifecycle.State.STARTED)
        dispatchState(type, Lifecycle.State.CREATED)
        dispatchState(type, Lifecycle.State.DESTROYED)
        // The type is unregistered after DESTROYED, so it must be registered again before it can
        // be entered.
        unregisterLifecycleOwner(type)
    }

    /**
     * 同步所有ViewModel生命周期
     */
    fun dispatchStateToAll(state: Lifecycle.State) {
        // Iteration over the concurrent key set is weakly consistent: owners added or removed
        // during dispatch may or may not be visited.
        runtimeLifecycleOwnerMap.keys.forEach {
            dispatchState(it, state)
        }
    }

    /**
     * 根据类型同步ViewModel生命周期
     */
    fun dispatchState(type: String, state: Lifecycle.State) {
        // An unregistered type only produces a warning; no state is dispatched.
        val owner = runtimeLifecycleOwnerMap[type]
        if (owner != null) {
            owner.viewOwner.dispatchState(state)
        } else {
            LogUtils.warn(TAG, "LifecycleOwner not found for type: $type")
        }
    }

    /**
     * 获取Owner中保持的值
     */
    fun getOwnerValue(index: Int, type: String): String {
        val owner = runtimeLifecycleOwnerMap[type]
        if (owner != null) {
            // An unregistered type returns an empty string rather than throwing.
            return owner.getValue(index)
        } else {
            LogUtils.warn(TAG, "LifecycleOwner not found for type: $type")
            return ""
        }
    }

    /**
     * 恢复所有类型的生命周期
     */
    @Throws(IOException::class)
    fun restoreAllOwners(application: Application, bundle: Bundle?) {
        // A null bundle skips every owner; otherwise each owner gets its own BundleInfo that wraps
        // the same bundle with a new empty list.
        if (bundle == null) {
            LogUtils.warn(TAG, "Bundle is null")
            return
        }
        // An IOException from any restore propagates and stops the owners not yet visited.
        runtimeLifecycleOwnerMap.forEach { (_, lifecycleOwner) ->
            lifecycleOwner.restore(application, BundleInfo(bundle, ArrayList()))
        }
    }

    /**
     * 恢复单个类型的生命周期
     */
    @Throws(IOException::class)
    fun restoreOwner(application: Application, type: String, bundleInfo: BundleInfo?) {
        if (bundleInfo == null) {
            LogUtils.warn(TAG, "Bundle is null")
            return
        }
        val lifecycleOwner: LifecycleOwner? = runtimeLifecycleOwnerMap[type]
        if (lifecycleOwner != null) {
            lifecycleOwner.restore(application, bundleInfo)
        } else {
            LogUtils.warn(TAG, "LifecycleOwner not found for type: $type")
        }
    }

    /**
     * 初始化所有类型的生命周期，包括：SceneInfo、Context
     */
    fun initAllOwners(application: Application) {
        runtimeLifecycleOwnerMap.keys.forEach {
            initOwner(it, application)
        }
    }

    /**
     * 初始化单个类型的生命周期，包括：SceneInfo、Context
     */
    fun initOwner(type: String, application: Application) {
        val owner = runtimeLifecycleOwnerMap[type]
        if (owner != null) {
            LogUtils.debug(TAG, "onInit $owner")
            // ViewModelProvider returns the owner's existing SceneViewModel or creates one. The
            // current scene id is posted with isVisible=false before onInit. postValue delivers
            // the value later on the main thread, not synchronously.
            ViewModelProvider(owner.viewOwner).get(SceneViewModel::class.java).sceneInfo.postValue(
                SceneInfo(
                    sceneId = sceneInfo.sceneId,
                    isVisible = false
                )
            )
            owner.onInit(application)
        } else {
            LogUtils.warn(TAG, "LifecycleOwner not found for type: $type")
        }
    }

    /**
     * 判断类型是否已注册
     */
    fun isOwnerRegistered(type: String): Boolean {
        return runtimeLifecycleOwnerMap.containsKey(type)
    }

    /**
     * 初始化所有生命周期，包括：加载生命周期类列表，初始化SharedPreferences
     */
    fun init(application: Application) {
        // 加载支持生命周期的类列表
        registerLifecycleClasses(application)
        // 初始化SharedPreferences
        preferences = application.applicationContext.getSharedPreferences("sp_colorful_lifecycle", Context.MODE_PRIVATE)
    }

    /**
     * 保存所有支持的生命周期类型列表
     */
    fun saveTemplateTypes(templateTypes: List<String>) {
        val sp = preferences ?: kotlin.run {
            LogUtils.warn(TAG, "codeTemplateTypes sharedPreferences is null")
            return
        }
        try {
            // Entries are comma-joined, so an entry containing a comma comes back split in two on
            // load; apply writes asynchronously.
            sp.edit()?.putString("key_template_types", templateTypes.joinToString //将列表转换为逗号分隔的字符串
                (","))?.apply()
        } catch (e: Exception) {
            LogUtils.errorWithCause(TAG, "saveTemplateTypes error", e)
        }
    }

    fun saveWallpaperFlags(flagsArray: List<Int>) {
        val sp = preferences ?: kotlin.run {
            LogUtils.warn(TAG, "codeTemplateTypes sharedPreferences is null")
            return
        }
        try {
            // Flags are stored as text under their own key, for example [1, 3] becomes "1,3".
            sp.edit()?.putString("wallpaper_flags", flagsArray.joinToString(","))?.apply()
        } catch (e: Exception) {
            LogUtils.errorWithCause(TAG, "saveTemplateTypes error", e)
        }
    }

    /**
     * 加载所有支持的生命周期类型列表
     */
    fun loadTemplateTypes(): List<String> {
        val sp = preferences ?: kotlin.run {
            LogUtils.warn(TAG, "decodeTemplateTypes sharedPreferences is null")
            return emptyList()
        }
        // The empty default makes a missing key and an empty saved list both return emptyList.
        val stringValue: String? = sp.getString("key_template_types", "")

        if (stringValue.isNullOrEmpty()) {
            return emptyList()
        }

        // Pieces are not trimmed; for example "a,b" gives [a, b].
        return stringValue.split(",")
    }

    fun loadWallpaperFlags(): List<Int> {
        val sp = preferences ?: kotlin.run {
            LogUtils.warn(TAG, "decodeTemplateTypes sharedPreferences is null")
            return emptyList()
        }
        val stringValue: String? = sp.getString("wallpaper_flags", "")
        if (stringValue.isNullOrEmpty()) {
            return emptyList()
        }
        // Pieces that are not integers are dropped; for example "1,x,3" gives [1, 3].
        return stringValue.split(",").mapNotNull { it.toIntOrNull() }
    }

    /**
     * 判断类型是否配置
     */
    fun isTypeConfigured(type: String): Boolean {
        // Reports whether a type has a config entry; it says nothing about whether an owner is
        // registered at runtime.
        return lifecycleConfigMap.containsKey(type) || multiTypeLifecycleConfigMap.containsKey(type)
    }

    /**
     * The public list is changed in place and the same instance is returned, so every holder of
     * wallpaperFlags sees the reload.
     */
    fun refreshWallpaperFlags(): ArrayList<Int> {
        wallpaperFlags.clear()
        wallpaperFlags.addAll(loadWallpaperFlags())
        return wallpaperFlags
    }

    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
    }

    class SceneChangeNotifier : SceneChangeListener {
        /**
         * The global sceneInfo is replaced first, so owners initialised later through initOwner
         * get the new scene id. Owners already registered get the full SceneInfo posted.
         */
        override fun onSceneChanged(sceneInfo: SceneInfo) {
            LogUtils.debug(TAG, "smoothTransitionNotify [sceneInfo:$sceneInfo]")
            ColorfulLifecycleManager.sceneInfo = sceneInfo
            runtimeLifecycleOwnerMap.forEach { (_, lifecycleOwner) ->
                ViewModelProvider(lifecycleOwner.viewOwner).get(SceneViewModel::class.java).sceneInfo.postValue(sceneInfo)
            }
        }
    }
}
