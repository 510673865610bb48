/*
 * Builds and caches one rendering root per widget id. RootRegistry.getOrCreate constructs a
 * ScreenElementRoot, and its loadElements reads the widget's config element to build the display
 * data, element tree, variable binders and input group. It also derives a feature bitmask that
 * decides which update callbacks are registered and how often the widget refreshes. A loaded root
 * renders either as a live ViewGroup through createWidgetView or as RemoteViews through
 * remoteViews, where bitmap byte budgets can reject the result. Child roots attach under string
 * addresses that are mirrored in the shared Variables store and resource cache. Results are
 * integer codes, with 0 for success and negative values for each failure.
 */
package com.heytap.widgetengine

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import app.widget.BinderCallback
import binder.InputGroup
import binder.LoadCallback
import app.widget.VariableBinderManager
import com.heytap.widgetengine.cmd.ForceUpdateCommand
import com.heytap.widgetengine.cmd.PermissionCommand
import com.heytap.widgetengine.cmd.SoundCommand
import com.heytap.widgetengine.cmd.WidgetCommand
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.PhoneProperty
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import app.datastore.BaseInput
import core.DisplayData
import app.datastore.HandlerProvider
import app.datastore.RenderElement
import core.R
import app.datastore.RenderContext
import widget.element.ScreenElement
import app.datastore.WidgetException
import core.WidgetFrameLayout
import app.dataprovider.DataProviderUtils
import widget.fullscreen.Variables
import widget.element.ButtonElement
import widget.element.ElementFactory
import widget.element.ElementGroup
import expression.BaseExpression
import widget.element2.ElementGroup as FullScreenElementGroup
import app.res2.ResourceManager
import statistics.StatisticsUtils
import statistics.TrackItem
import java.util.concurrent.ConcurrentHashMap

/**
 * This class loads all elements from the manifest, creates an element-tree, hierarchical manager within the root frameLayout.
 */
class ScreenElementRoot private constructor(
    val engineContext: RenderContext,
    val widgetData: WidgetData
) : HandlerProvider {

    companion object

    /**
     * Handler on the main looper, handed out through getHandler so elements can post work to the
     * UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Display data built by loadElements; it stays null until a load succeeds, so getScreenScale
     * falls back to 1.0 and refresh skips its update.
     */
    private var screenRoot: DisplayData? = null
    /**
     * Element tree built by loadElements; while it is null, rendering produces an empty root
     * layout and findElement searches only child roots.
     */
    private var elementTree: ElementGroup? = null
    /**
     * Binder manager created by loadElements; until then getPermissions returns null,
     * hasZeroStatusBinder returns false and resolveVariable returns null.
     */
    private var variableBinders: VariableBinderManager? = null

    /**
     * Child roots keyed by address. The map is created lazily by addChild, so freeChild and
     * findElement must handle null.
     */
    private var childRoots: MutableMap<String, HandlerProvider>? = null
    /**
     * Resource access for this widget's package, created at construction; destroy releases it.
     */
    val widgetFile: ResourceManager = ResourceManager.create(
        engineContext, widgetData.filePath, widgetData.widgetZipEntryName, TrackItem.fromWidget(widgetData)
    )
    val dataStore: Variables = Variables(engineContext, widgetData)
    val cacheDir: String = ResFileUtil.getWidgetCacheDir(engineContext.context, widgetData.widgetId).absolutePath

    /**
     * Timestamp of the last tick, in milliseconds; setLastUpdateTime writes it and getUpdateTime
     * returns it.
     */
    private var lastUpdateTime: Long = 0L
    /**
     * Sequence used by nextViewId; loadElements resets it to 0 so each load starts numbering
     * again.
     */
    private var viewIdSeq = 0

    /**
     * Volatile because the binder callback created in loadElements reads it, and that callback can
     * run on a thread other than the one calling destroy.
     */
    @Volatile
    private var destroyed: Boolean = false
    /**
     * Bitmask of BaseExpression.FEATURE_* flags, set by OR-ing the element tree flags with the
     * binder flags during loadElements.
     */
    private var varFeatures = 0

    /**
     * Stays at Long.MAX_VALUE unless loadElements finds device or time features; in that case it
     * becomes 10 minutes, 1 minute or 1 hour.
     */
    private var refreshInterval = Long.MAX_VALUE

    @Volatile
    private var refCount = 0
    override fun getRoot(): ScreenElement? = elementTree
    override fun getUpdateTime(): Long = lastUpdateTime
    override fun getHandler(): Handler = mainHandler

    /**
     * Registers an address with both the Variables store and the resource cache. freeChild undoes
     * both steps.
     */
    fun allocateChild(address: String) {
        WeLog.debug("ScreenElementRoot", "mallocForChild address=$address")
        dataStore.addAddress(address)
        widgetFile.createChildCache(address)
    }

    /**
     * True when any expression uses the "other" time feature. Because infix and binds tighter than
     * >, the mask is applied before the comparison.
     */
    fun hasOtherTimeFeature(): Boolean {
        return varFeatures and BaseExpression.FEATURE_TIME_OTHER > 0
    }


    private var permissions: HashSet<String>? = null

    /**
     * Collects, once, the permissions that data-provider content binders require, and keeps the
     * result for later calls. Synchronized so concurrent callers build the set only once.
     */
    @Synchronized
    fun getPermissions(): Array<String>? {
        if (permissions == null) {
            val permissionSet = HashSet<String>()
            val binders = variableBinders?.contentBinders
            // Returns null here without caching anything, so a later call after binders exist
            // computes the set again.
            if (binders.isNullOrEmpty()) {
                return null
            }
            for (binder in binders) {
                val uri = binder.mUri.let { Uri.parse(it) }
                // Binders whose URI is not a data-provider URI add no permissions.
                if (uri == null || !DataProviderUtils.isDataProviderUri(uri)) {
                    continue
                }
                val requiredPermissions: Array<String>? = DataProviderUtils.getRequiredPermissions(
                    uri,
                    binder.where,
                    binder.args
                )
                val array = requiredPermissions?.toList()
                if (array.isNullOrEmpty()) continue
                for (requiredPermission in array) {
                    // These two permissions are never added to the returned set.
                    if (requiredPermission == Manifest.permission.PACKAGE_USAGE_STATS) continue
                    if (requiredPermission == "com.oplus.dataprovider.permission.WEATHER_SERVICE") continue
                    permissionSet.add(requiredPermission)
                }
            }
            permissions = permissionSet
        }
        // Returns a fresh array copy each call. An empty set gives an empty array, not null.
        return permissions?.toTypedArray()
    }

    /**
     * Returns true if any content binder has status 0.
     */
    fun hasZeroStatusBinder(): Boolean {
        val binder = variableBinders
        if (binder == null) {
            return false
        }
        val contentBinders = binder.contentBinders
        if (contentBinders.isNullOrEmpty()) {
            return false
        }
        for (contentBinder in contentBinders) {
            if (contentBinder.status == 0) return true
        }
        return false
    }

    /**
     * Removes the child from the map and releases its variable address and cached bitmaps. When
     * childRoots was never created, or the address is null, nothing is released.
     */
    fun freeChild(address: String?) {
        if (childRoots != null && address != null) {
            childRoots!!.remove(address)
            WeLog.debug("ScreenElementRoot", "free child address=$address")
            dataStore.removeAddress(address)
            widgetFile.removeChildBitmaps(address)
        }
    }

    /**
     * Scale of the loaded display data, or 1.0 before a successful load.
     */
    fun getScreenScale(): Float = screenRoot?.scale ?: 1.0f

    /**
     * Guarded by the RootRegistry monitor, as destroyAll() is. destroyAll() destroys only roots
     * whose count is below 1.
     */
    fun incrementRefCount() {
        synchronized(RootRegistry) {
            refCount += 1
        }
    }

    /**
     * Synchronized on the same RootRegistry monitor as incrementRefCount, so destroyAll never sees
     * a half-applied change.
     */
    fun decrementRefCount() {
        synchronized(RootRegistry) {
            refCount -= 1
        }
    }


    /**
     * Stores the time first and then ticks the tree with the same value, so elements see the
     * timestamp that getUpdateTime reports.
     */
    fun setLastUpdateTime(newTime: Long) {
        lastUpdateTime = newTime
        elementTree?.tick(newTime)
    }

    /**
     * Pushes the new inputs into the Variables store before finishUpdate stamps the time and
     * redraws the preview, so the preview reads the updated values.
     */
    suspend fun updatePreView(inputList: List<BaseInput>) {
        dataStore.updateInputs(inputList)
        finishUpdate()
    }

    fun finishUpdate() {
        setLastUpdateTime(System.currentTimeMillis())
        elementTree?.updatePreview()
    }


    /**
     * Refresh period in milliseconds that loadElements chose from the feature flags;
     * Long.MAX_VALUE when no time or device feature is present.
     */
    fun getRefreshInterval(): Long {
        return refreshInterval
    }

    /**
     * Creates the child map on first use, then registers the address through allocateChild. A
     * second call with the same address replaces the stored root.
     */
    fun addChild(address: String, root: HandlerProvider) {
        if (childRoots == null) {
            childRoots = HashMap()
        }
        childRoots!![address] = root
        allocateChild(address)
    }

    /**
     * Sets destroyed first so the binder callback stops forwarding onLoad, then tears down
     * binders, the repository registration and resources. RootRegistry calls it when a root is
     * replaced, fails to load or is evicted.
     */
    fun destroy() {
        destroyed = true
        val binder = variableBinders
        if (binder != null) {
            if (WeLog.isDebugEnabled()) {
                WeLog.debug("ScreenElementRoot", "destroy ${widgetData.widgetId}")
            }
            binder.destroy(widgetData.widgetId)
        }
        CommonDataRepository.getOrCreateInstance(engineContext).removeWidget(widgetData.widgetId)
        widgetFile.release()
        SoundCommand.preloadDir(cacheDir)
    }

    /**
     * Searches this root's tree first, then each child root in map order. The result pairs the
     * element with the root that owns it, so callers can use that root's handler and data.
     */
    fun findElement(name: String?): Pair<HandlerProvider, RenderElement>? {
        if (elementTree != null) {
            val element = elementTree!!.findElement(name)
            if (element != null) {
                return Pair(this, element)
            }
        }
        if (childRoots != null) {
            for ((_, value) in childRoots!!) {
                val childTree = value.getRoot()
                if (childTree != null) {
                    val element = childTree.findElement(name)
                    if (element != null) {
                        return Pair(value, element)
                    }
                }
            }
        }
        return null
    }

    /**
     * A null name returns null without querying the binders.
     */
    fun resolveVariable(variable: String?): String? {
        return variableBinders?.findValue(variable ?: return null)
    }



    /**
     * Gives view ids derived from the widget id, so ids from different widgets fall in separate
     * ranges. For widget 42 the ids run 42001 to 42999, then the sequence wraps to 0 and gives
     * 42000. With these bounds, wid * 1000 + 999 and wid * 100 + 99 both stay below Int.MAX_VALUE.
     * Larger or non-positive widget ids fall back to View.generateViewId.
     */
    fun nextViewId(): Int {
        viewIdSeq++
        val wid = widgetData.widgetId
        if (wid > 0) {
            if (wid < 2147483) {
                if (viewIdSeq >= 1000) {
                    viewIdSeq = 0
                }
                return wid * 1000 + viewIdSeq
            }
            if (wid < 21474836) {
                if (viewIdSeq >= 100) {
                    viewIdSeq = 0
                }
                return wid * 100 + viewIdSeq
            }
        }
        return View.generateViewId()
    }

    val hostContext: RenderContext
        get() = engineContext

    fun createRootView(context: Context): ViewGroup {
        return createWidgetView(context)
    }

    /**
     * Builds the RemoteViews, paired with a result code. Any exception is logged and reported as a
     * crash event, and the result becomes (-10036, null) instead of being thrown.
     */
    val remoteViews: Pair<Int, RemoteViews?>
        get() {
            try {
                return makeGroupRemoteViews()
            } catch (e: Exception) {
                WeLog.error("ScreenElementRoot", "getRemoteView error! " + e.message)
                StatisticsUtils.sendCrashEvent(
                    TrackItem.fromWidget(widgetData),
                    "ScreenElementRoot getRemoteView failed",
                    e
                )
                return Pair(-10036, null)
            }
        }

    /**
     * refresh variables and options
     */
    fun refresh() {
        variableBinders?.initBinders(widgetData.widgetId)
        if (screenRoot != null) {
            val resChanged = screenRoot!!.update(this, false)
            dataStore.initDisplayData(engineContext, screenRoot!!)
            if (resChanged) {
                elementTree?.release()
            }
        }
        // Runs even when screenRoot is null, so the tree is ticked after every refresh.
        setLastUpdateTime(System.currentTimeMillis())
    }

    /**
     * create widgetView core
     */
    fun createWidgetView(context: Context): ViewGroup {
        val rootGroup = WidgetFrameLayout(context)
        val tree = elementTree
        if (tree != null) {
            // Root layout params come from the tree; with no tree, the frame keeps its default
            // params and holds an empty layout.
            rootGroup.layoutParams = tree.makeRootLayoutParams()
        }
        val contentView = LayoutInflater.from(context).inflate(R.layout.root_layout, rootGroup, false) as ViewGroup
        if (tree != null) {
            tree.addViewChildren(engineContext, contentView, R.id.root_view)
            tree.makeRootContentView(engineContext, contentView, R.id.root_view)
        }
        rootGroup.addView(contentView)
        return rootGroup
    }

    /**
     * make remoteView core
     */
    private fun makeGroupRemoteViews(): Pair<Int, RemoteViews?> {
        val rootViewId: Int = R.id.root_view
        val rootView: RemoteViews = RemoteViews(
            engineContext.appContext.packageName,
            R.layout.root_layout
        )
        // Starts from an empty, unscaled root so repeated builds do not stack children or keep an
        // earlier scale.
        rootView.removeAllViews(rootViewId)
        rootView.setFloat(rootViewId, "setScaleX", 1.0F)
        rootView.setFloat(rootViewId, "setScaleY", 1.0F)
        // With no button-click feature in any expression, the whole root becomes clickable. The
        // click forces an update and, when binders need permissions, also asks for them.
        if (varFeatures and BaseExpression.FEATURE_BUTTON_CLICK == 0) {
            WeLog.debug(
                "ScreenElementRoot",
                "varFeatures has no button click, makeGroupRemoteViews add self click command"
            )
            val commands: MutableList<WidgetCommand> = ArrayList<WidgetCommand>()
            commands.add(ForceUpdateCommand(""))
            val permissions = getPermissions()
            if (!permissions.isNullOrEmpty()) {
                commands.add(PermissionCommand("", permissions))
            }
            rootView.setOnClickPendingIntent(
                rootViewId,
                ButtonElement.createStatisticPendingIntent(
                    engineContext.context, ArrayList(commands),
                    widgetData.widgetId, widgetData.cellSize, nextViewId(),
                    false
                )
            )
        }
        val tree = elementTree
        if (tree != null) {
            // Counters are reset before children are added on each build.
            tree.resetCounters()
            tree.addRemoteChildren(engineContext, rootView, rootViewId)
            tree.makeRootContentRemoteViews(engineContext, rootView, rootViewId)
            if (AppUtils.isFullScreenSupported(engineContext)) {
                try {
                    val rootElement = widgetFile.getFullScreenElement()
                    if (rootElement != null) {
                        // The full-screen element is built under the temporary child address
                        // "isPreviewOrCpUsed" only to read its priority as a byte count; freeChild
                        // is then called with that address.
                        val elementRoot = FullScreenElementGroup(
                            ElementFactory(),
                            rootElement, this, "isPreviewOrCpUsed"
                        )
                        val bitmapAllocationByteCount = elementRoot.priority
                        freeChild("isPreviewOrCpUsed")
                        val max = AppUtils.getFullScreenBufferSize(engineContext)
                        if (WeLog.isDebugEnabled()) {
                            WeLog.debug(
                                "ScreenElementRoot",
                                "count fullScreen resource bitmapAllocationByte=$bitmapAllocationByteCount max=$max byte"
                            )
                        }
                        if (bitmapAllocationByteCount > max) {
                            WeLog.error(
                                "ScreenElementRoot",
                                "count fullScreen resource failed, bitmapAllocationByte=$bitmapAllocationByteCount out of max=$max byte"
                            )
                            return Pair<Int, RemoteViews?>(
                                -10015,
                                null
                            )
                        }
                    } else {
                        WeLog.debug("ScreenElementRoot", "makeGroupRemoteViews has no fullscreen")
                    }
                } catch (e: Exception) {
                    WeLog.error(
                        "ScreenElementRoot",
                        "fullScreen getBitmapAllocationByteCount failed! " + e.message
                    )
                }
                val bitmapAllocationByteCount = tree.bitmapBytes
                val max = AppUtils.getScreenBufferSize(engineContext.context)
                // Compares the tree's bitmap bytes with the screen buffer size from AppUtils.
                if (bitmapAllocationByteCount.toFloat() > max) {
                    WeLog.error(
                        "ScreenElementRoot",
                        "makeGroupRemoteViews failed, bitmapAllocationByte=$bitmapAllocationByteCount out of max=$max"
                    )
                    return Pair<Int, RemoteViews?>(
                        -10011,
                        null
                    )
                }
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug(
                        "ScreenElementRoot",
                        "makeGroupRemoteViews bitmapAllocationByte=" + bitmapAllocationByteCount + ", max allow=" + max
                    )
                }
                // On screens at least 1080 wide, the byte count is also scaled by scaleTo(1080)
                // and checked against the default buffer size. A tree under the device budget can
                // still fail here with -10011.
                if (screenRoot != null && screenRoot!!.screenWidth >= 1080) {
                    val scaledBitmapAllocation =
                        bitmapAllocationByteCount.toFloat() * screenRoot!!.scaleTo(1080)
                    val maxTransform = AppUtils.getDefaultBufferSize()
                    if (scaledBitmapAllocation > maxTransform) {
                        WeLog.error(
                            "ScreenElementRoot",
                            "makeGroupRemoteViews failed, transfer to 1080 bitmapAllocationByte=$scaledBitmapAllocation out of max=$maxTransform"
                        )
                        return Pair(-10011, null)
                    }
                    if (WeLog.isDebugEnabled()) {
                        WeLog.debug(
                            "ScreenElementRoot",
                            "makeGroupRemoteViews transfer to 1080 bitmapAllocationByte=$scaledBitmapAllocation, max allow=$maxTransform"
                        )
                    }
                }
            }
        }
        return Pair(0, rootView)
    }

    /**
     * Loads the config into this root and returns 0, or a negative code: -10032 for a manifest md5
     * mismatch, -10033 for a missing config element, -10034 for any exception. Must run before
     * rendering, because it creates screenRoot, elementTree and variableBinders.
     */
    private fun loadElements(callback: LoadCallback?): Int {
        try {
            varFeatures = 0
            val md5 = widgetData.manifestMd5
            // The md5 check runs only when both the widget data and the file have a non-empty md5.
            // If either is empty, loading continues.
            if (!TextUtils.isEmpty(md5)) {
                val checkMd5 = widgetFile.getManifestMd5()
                if (!TextUtils.isEmpty(checkMd5) && checkMd5 != md5) {
                    WeLog.error(
                        "ScreenElementRoot",
                        "widgetData manifest md5:$md5 but loadFile:$checkMd5"
                    )
                    return -10032
                }
                if (WeLog.isDebugEnabled()) {
                    WeLog.debug("ScreenElementRoot", "check manifest md5 ok:$md5")
                }
            }
            val rootElement = widgetFile.getConfigElement()
            if (rootElement == null) {
                WeLog.error("ScreenElementRoot", "rootElement is null error")
                return -10033
            }
            // Wraps the caller's LoadCallback so results arriving after destroy are dropped;
            // without a callback, binders get null.
            val binderCallback: BinderCallback? = if (callback == null) null else BinderCallback { tag, resultCode, _ ->
                if (!this.destroyed) {
                    callback.onLoad(this, tag, resultCode)
                }
            }
            viewIdSeq = 0
            // Display data is created and given to the Variables store before the element tree is
            // built, so the tree is built after the store is set up.
            screenRoot = DisplayData(rootElement, this, binderCallback)
            dataStore.initDisplayData(engineContext, screenRoot!!)
            widgetFile.loadLanguage(dataStore)
            elementTree = ElementGroup(ElementFactory(), rootElement, this)
            val variableBindersEle =
                AppUtils.findChildElement(rootElement, "VariableBinders")
            variableBinders = VariableBinderManager(variableBindersEle, this, binderCallback)
            val inputGroupEle = AppUtils.findChildElement(rootElement, "InputGroup")
            if (inputGroupEle != null) {
                InputGroup(inputGroupEle, this).load(widgetFile, this)
            }
            // Features come from both the tree and the binders; the checks below register
            // callbacks and set refreshInterval from them.
            varFeatures = elementTree!!.flags or variableBinders!!.flags
            if (varFeatures and BaseExpression.FEATURE_DEVICE > 0) {
                WeLog.debug("ScreenElementRoot", "varFeatures has device")
                CommonDataRepository.getOrCreateInstance(engineContext)
                    .registerWidgetCallback(widgetData.widgetId, binderCallback)
                // Later time checks can overwrite this interval. Device plus minute features end
                // at 60000, and device plus only the other time feature ends at 3600000.
                refreshInterval = 600000L
            }
            val hasTimeMinute = varFeatures and BaseExpression.FEATURE_TIME_MINUTE > 0
            val hasTimeSecond = varFeatures and BaseExpression.FEATURE_TIME_SECOND > 0
            if (hasTimeMinute) {
                WeLog.debug("ScreenElementRoot", "varFeatures has time minute")
            }
            if (hasTimeSecond) {
                WeLog.debug("ScreenElementRoot", "varFeatures has time second")
            }
            if (hasTimeMinute || hasTimeSecond) {
                CommonDataRepository.getOrCreateInstance(engineContext)
                    .registerWidgetUpdateCallback(widgetData.widgetId, binderCallback)
                refreshInterval = 60000L
            }
            val hasTimeOther =
                varFeatures and BaseExpression.FEATURE_TIME_OTHER > 0
            if (hasTimeOther) {
                WeLog.debug("ScreenElementRoot", "varFeatures has time other")
            }
            // The hourly callback is registered only when no minute or second feature exists,
            // since those already give 60-second updates.
            if (hasTimeOther && !hasTimeMinute && !hasTimeSecond) {
                CommonDataRepository.getOrCreateInstance(engineContext)
                    .registerWidgetHourCallback(widgetData.widgetId, binderCallback)
                refreshInterval = 3600000L
            }
            if (PhoneProperty.getColorOsVersion() < 26) {
                CommonDataRepository.getOrCreateInstance(engineContext)
                    .registerDeskLayoutChange(
                        engineContext,
                        widgetData.widgetId,
                        binderCallback
                    )
            }
            return 0
        } catch (e: Exception) {
            WeLog.errorWithThrowable("ScreenElementRoot", e.toString(), e)
            // WidgetException is reported as a warning event; any other exception as a crash
            // event. Both return -10034.
            if (e is WidgetException) {
                StatisticsUtils.sendWarningEvent(
                    engineContext.context, TrackItem.fromWidget(widgetData),
                    "ScreenElementRoot",
                    "loadElements error! " + e.message
                )
            } else {
                StatisticsUtils.sendCrashEvent(
                    TrackItem.fromWidget(widgetData),
                    "ScreenElementRoot loadElements error",
                    e
                )
            }
            return -10034
        }
    }

    /**
     * Process-wide cache of loaded roots keyed by widget id. Its synchronized methods and the
     * ref-count methods share this object's monitor.
     */
    object RootRegistry {
        private val roots: MutableMap<Int, ScreenElementRoot> = ConcurrentHashMap()

        /**
         * Checks that a widget's config can be read without building or caching a root. Returns
         * -10035 for null data, -10034 if reading throws, -10033 if the config is missing, and 0
         * otherwise.
         */
        fun validate(context: RenderContext, widgetData: WidgetData?): Int {
            if (widgetData == null) {
                return -10035
            }
            val widgetFile = ResourceManager.create(
        context, widgetData.filePath, widgetData.widgetZipEntryName, TrackItem.fromWidget(widgetData)
    )
            try {
                val rootElement = try {
                    widgetFile.getConfigElement()
                } catch (e: Exception) {
                    return -10034
                }
                if (rootElement == null) {
                    WeLog.error("ScreenElementRoot", "rootElement is null error")
                    return -10033
                }
            } finally {
                // The temporary resource manager is released on every path, including the early
                // returns inside try.
                widgetFile.release()
            }
            return 0
        }

        @Synchronized
        fun getOrCreate(
            context: RenderContext,
            widgetData: WidgetData?,
            refresh: Boolean,
            callback: LoadCallback?
        ): Pair<Int, ScreenElementRoot?> {
            if (widgetData == null) {
                return Pair(-10035, null)
            }
            var root = roots[widgetData.widgetId]
            if (root != null && !refresh) {
                return Pair(0, root)
            }
            root?.destroy()
            val rootElement = ScreenElementRoot(context, widgetData)
            val result = rootElement.loadElements(callback)
            if (result == 0) {
                roots[widgetData.widgetId] = rootElement
                root = rootElement
            } else {
                rootElement.destroy()
                roots.remove(widgetData.widgetId)
                root = null
            }
            return Pair(result, root)
        }

        /**
         * Builds an uncached root with no load callback; the caller owns it and must destroy it.
         */
        fun create(context: RenderContext, widgetData: WidgetData): ScreenElementRoot? {
            val rootElement = ScreenElementRoot(context, widgetData)
            val result = rootElement.loadElements(null)
            return if (result == 0) {
                rootElement
            } else {
                rootElement.destroy()
                null
            }
        }

        @Synchronized
        fun destroy(context: RenderContext, widgetId: Int) {
            val root = roots.remove(widgetId)
            root?.destroy() ?: CommonDataRepository.getOrCreateInstance(context).removeWidget(widgetId)
        }

        @Synchronized
        fun destroyAll() {
            val iter = roots.entries.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                WeLog.warn(
                    "ScreenElementRoot",
                    "clearAndDestroy widgetId:${entry.key} rootRefCnt ${entry.value.refCount}"
                )
                if (entry.value.refCount < 1) {
                    entry.value.destroy()
                    iter.remove()
                }
            }
        }

        @Synchronized
        fun dispatchEvent(event: Int, value: Int) {
            for (root in roots.values) {
                root.screenRoot?.onDisplayChanged(event, value)
            }
        }

        /**
         * Unsynchronized read; the ConcurrentHashMap makes it safe to call while another thread
         * holds the monitor.
         */
        fun getRoot(widgetId: Int): ScreenElementRoot? = roots[widgetId]
    }
}
