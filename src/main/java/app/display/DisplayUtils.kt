/*
 * Keeps the default display's resolution and refresh rate cached and tells registered listeners
 * when either changes. Construction gets DisplayManager, registers a DisplayChangeListener on the
 * main looper and takes a first reading, so the fields are filled before any caller asks. Each
 * display change event is posted again to the main looper, where handleDisplayChange rereads the
 * display, compares against the old values and calls listeners only on a difference. destroy
 * unregisters the system listener and drops every listener, and registerDisplayListener can set it
 * up again.
 */
package app.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display

class DisplayUtils(context: Context) {
    /**
     * onRefreshRateChanged is called when a listener is added and when the rate changes;
     * onDisplayMetricsChanged is called after it on any change of rate or size.
     */
    interface DisplayParamsListener {
        fun onDisplayMetricsChanged(refreshRate: Float, width: Int, height: Int)

        fun onRefreshRateChanged(refreshRate: Float)
    }

    companion object {
        private const val TAG = "VFX:DisplayUtils"
    }

    private var width: Int = 0 // 当前屏幕分辨率宽度

    private var height: Int = 0

    /**
     * shortSide and longSide are set only by updateSideLengths, so handleDisplayChange refreshes
     * width and height but leaves these until updateSideLengths runs again.
     */
    private var shortSide: Int = 0 // 当前屏幕短边

    private var longSide: Int = 0

    /**
     * Stays 60 until a reading of the display succeeds.
     */
    private var refreshRate: Float = 60.0f

    private val listeners: MutableList<DisplayParamsListener> = mutableListOf()

    private var displayManager: DisplayManager? = null

    private var displayListener: DisplayChangeListener? = null


    init {
        displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        registerDisplayListener()
        updateSideLengths()
    }

    fun addListener(listener: DisplayParamsListener) {
        // A listener already in the list is ignored; a new one gets only the current refresh rate
        // at once, not the size.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onRefreshRateChanged(refreshRate)
        }
    }


    fun destroy() {
        unregisterDisplayListener()
        listeners.clear()
    }

    /**
     * Orders the two sides whatever the orientation: 1080x2400 and 2400x1080 both give shortSide
     * 1080 and longSide 2400, and equal sides take the else branch.
     */
    fun updateSideLengths() {
        readDisplayResolution()
        if (this.width > this.height) {
            this.shortSide = this.height
            this.longSide = this.width
        } else {
            this.shortSide = this.width
            this.longSide = this.height
        }
    }

    fun readDisplayResolution() {
        try {
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display == null) {
                // Without a default display, the earlier width, height and refresh rate are kept.
                return
            }

            val supportedModes = display.getSupportedModes()
            // The active mode's physical size is used. Real metrics are read only when no modes
            // are reported.
            if (supportedModes.isNotEmpty()) {
                val activeMode = display.getMode()
                this.width = activeMode.getPhysicalWidth()
                this.height = activeMode.getPhysicalHeight()
            } else {
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                this.width = metrics.widthPixels
                this.height = metrics.heightPixels
            }

            this.refreshRate = display.refreshRate
            Log.d(TAG, "surface resolution: $width x $height, refreshRate: $refreshRate")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting screen resolution", e)
        }
    }

    /**
     * 注册显示监听器
     */
    fun registerDisplayListener() {
        // Registration happens only once while displayListener is set, so repeated calls do not
        // add a second system listener.
        if (displayManager != null && displayListener == null) {
            displayListener = DisplayChangeListener()
            val handler = Handler(Looper.getMainLooper())
            // 参数：Display监听器、用于执行回调的 handler
            displayManager?.registerDisplayListener(displayListener, handler)
            Log.d(TAG, "Display listener registered")
        }
    }

    /**
     * 注销显示监听器
     */
    fun unregisterDisplayListener() {
        if (displayManager != null && displayListener != null) {
            displayManager?.unregisterDisplayListener(displayListener)
            displayListener = null
            Log.d(TAG, "Display listener unregistered")
        }
    }


    /**
     * 自定义 Display 监听器，用于监听屏幕变化事件
     */
    private inner class DisplayChangeListener : DisplayManager.DisplayListener {
        /**
         * Fires for any displayId, but handleDisplayChange always rereads the default display; the
         * post runs the work on a later turn of the main loop.
         */
        override fun onDisplayChanged(displayId: Int) {
            // 切换到主线程处理UI相关操作（如果需要）
            Handler(Looper.getMainLooper()).post(Runnable {
                this@DisplayUtils.handleDisplayChange()
            })
        }

        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayRemoved(displayId: Int) {
        }
    }

    /**
     * Example: at 60 Hz and 1080x2400, a switch to 120 Hz calls onRefreshRateChanged(120) and then
     * onDisplayMetricsChanged(120, 1080, 2400) on each listener; a size change alone calls only
     * onDisplayMetricsChanged. The floats are compared exactly.
     */
    private fun handleDisplayChange() {
        val oldRefreshRate = this.refreshRate
        val oldWidth = this.width
        val oldHeight = this.height
        readDisplayResolution()
        val refreshRateChanged = oldRefreshRate != this.refreshRate
        val sizeChanged = oldWidth != this.width || oldHeight != this.height
        if (refreshRateChanged || sizeChanged) {
            Log.i(TAG, "Display params updating - old: ${oldRefreshRate}Hz, new: ${this.refreshRate}Hz")
            for (listener in this.listeners) {
                if (refreshRateChanged) listener.onRefreshRateChanged(this.refreshRate)
                listener.onDisplayMetricsChanged(this.refreshRate, this.width, this.height)
            }
            Log.i(TAG, "Display changed - refreshRate: $refreshRate, size: ${width}x${height}")
        }
    }
}
