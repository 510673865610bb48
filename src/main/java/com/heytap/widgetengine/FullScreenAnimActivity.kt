/*
 * Shows a widget scene full screen. onCreate reads an appWidgetId and an address from the intent,
 * looks up the registered scene root, adds itself as a child under that address and builds an
 * ElementGroup from the widget file's root element as its content. If the tree uses minute or
 * second values, a TimeTick is registered with CommonDataRepository. Each tick then posts
 * updateRunnable to the main handler, which advances the tree's time and refreshes its views.
 * onStart and onStop switch ticking and external commands on and off, and onDestroy releases the
 * child registration and any pending posts.
 */
package com.heytap.widgetengine

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.WeLog
import app.datastore.HandlerProvider
import app.datastore.RenderContext
import app.datastore.RenderElement as RenderRoot
import widget.element2.ElementGroup
import widget.element2.ExternalCommands
import expression.BaseExpression
import widget.element.ElementFactory
import org.w3c.dom.Element

/**
 * <pre>
 * @ClassName   :  com.heytap.widgetengine.FullScreenAnimActivity
 * @Description :  全屏窗口动画展示
 * </pre>
 */
class FullScreenAnimActivity : AppCompatActivity(), HandlerProvider {

    private val TAG = "FullScreenAnimActivity"

    private var scenceRootElement: ScreenElementRoot? = null
    private var externalCommands: ExternalCommands? = null
    /**
     * Set in createContentView. Before then getRoot returns null and updateContentView does
     * nothing.
     */
    private var root: ElementGroup? = null
    /**
     * 用于获取当前秒，计算渲染进度(以scence start为基准0)
     */
    private var startTime: Long = 0

    private var timeController: TimeTick? = null

    /**
     * The key under which this activity is added to and freed from the scene root.
     */
    private var address: String? = null

    private val handler = Handler(Looper.getMainLooper())

    private val updateRunnable = Runnable { updateContentView() }

    private fun createContentView(
        scenceRootElement: ScreenElementRoot,
        rootElement: Element
    ): View? {
        // Any exception returns null, and onCreate then finishes the activity.
        try {
            root = ElementGroup(ElementFactory(), rootElement, scenceRootElement, address)
            // ExternalCommands is optional. Without that child element, onStart and onStop have
            // nothing to forward to.
            AppUtils.findChildElement(rootElement, "ExternalCommands")?.let {
                externalCommands = ExternalCommands(it, scenceRootElement)
            }
            //分钟控制器
            root!!.getFlags().let {
                // Flags form a bit mask, and each time unit is tested separately. A value with
                // neither bit set creates no TimeTick, so no time-driven refresh is set up.
                val hasMinute = (it and BaseExpression.TIME_MINUTE) > 0
                val hasSecond = (it and BaseExpression.TIME_SECOND) > 0
                if (hasMinute || hasSecond) {
                    WeLog.debug(
                        TAG,
                        "varFeatures has time minute $hasMinute, second $hasSecond"
                    )
                    timeController = TimeTick(this, hasSecond)
                    // The three callback arguments are ignored. Posting to the main handler runs
                    // the refresh on the main thread, whatever thread invokes the callback.
                    CommonDataRepository.getOrCreateInstance(RenderContext(this, this))
                        .registerTimeTickCallback(timeController!!) { _, _, _ ->
                            handler.post(updateRunnable)
                        }
                }
            }
            // Baseline for render progress. It stays at the scene's start; updateContentView
            // passes the time of each refresh.
            startTime = SystemClock.elapsedRealtime()
            // The first update passes startTime itself, so progress begins at zero.
            root!!.onTimeChanged(startTime)
            val rootLayout = FrameLayout(this)
            rootLayout.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            root!!.attachChildren(this, rootLayout)
            return rootLayout
        } catch (ex: Exception) {
            return null
        }
    }

    private fun hideSysUis() {
        // Lays the content out behind transparent status and navigation bars. On Android 10 and
        // later, the navigation bar's contrast scrim is turned off too.
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isNavigationBarContrastEnforced = false
            }
        }
    }

    override fun getRoot(): RenderRoot? {
        return root
    }

    override fun getStartTime(): Long {
        return startTime
    }

    fun updateContentView() {
        WeLog.debug(TAG, "updateContentView")
        // Uses the same elapsedRealtime clock as startTime, so the difference between them is the
        // time since the scene started.
        val now = SystemClock.elapsedRealtime()
        root?.onTimeChanged(now)
        root?.refreshView()
    }

    override fun getHandler(): Handler {
        return handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSysUis()

        val intent = intent
        if (intent == null) {
            WeLog.error(TAG, "onCreate finish, intent=null")
            finish()
            return
        }

        // A missing extra yields 0, which fails the check below, as do negative ids.
        val appWidgetId = intent.getIntExtra("appWidgetId", 0)
        if (appWidgetId < 1) {
            WeLog.error(TAG, "onCreate finish, invalid appWidgetId:$appWidgetId")
            finish()
            return
        }

        val scenceRootElement = ScreenElementRoot.RootRegistry.getRoot(appWidgetId)
        if (scenceRootElement == null) {
            WeLog.error(
                TAG,
                "onCreate getCache ScreenElementRoot null, finish, appWidgetId=$appWidgetId address=$address"
            )
            finish()
            return
        }
        this.scenceRootElement = scenceRootElement

        address = intent.getStringExtra(KEY_ADDRESS)
        // An empty or missing address is replaced by a fresh UUID, so addChild and freeChild
        // always get a key.
        if (TextUtils.isEmpty(address)) {
            address = AppUtils.generateUuid().also {
                WeLog.warn(TAG, "onCreate intent address null, make new one:$it")
            }
        }
        // The child is registered before the root element is checked. If a later step finishes the
        // activity, onDestroy frees it again.
        scenceRootElement.addChild(address!!, this)

        // Any throwable while reading the widget file is treated like a missing root element.
        val rootElement = try { scenceRootElement.widgetFile.rootElement } catch (e: Throwable) {
            null
        }
        if (rootElement == null) {
            WeLog.error(TAG, "onCreate finish, fullscreen_rootElement null, appWidgetId=$appWidgetId address=$address")
            finish()
            return
        }

        createContentView(scenceRootElement, rootElement)?.let {
            WeLog.debug(TAG, "onCreate appWidgetId=$appWidgetId address=$address setContentView $it")
            setContentView(it)
        } ?:let {
            WeLog.error(TAG, "onCreate appWidgetId=$appWidgetId address=$address loadFullScreenElements null, finish")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scenceRootElement?.freeChild(address)
        timeController?.setTicking(false)
        // Drops any queued updateRunnable so that no refresh runs after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // Ticking and external commands run only while the activity is visible, between onStart
        // and onStop.
        externalCommands?.onStart(this, updateRunnable)
        timeController?.setTicking(true)
    }

    override fun onStop() {
        super.onStop()
        externalCommands?.onStop(this, updateRunnable)
        timeController?.setTicking(false)
    }

    companion object {
        internal const val KEY_ADDRESS = "FullScreenAnimActivity.address"
    }
}
