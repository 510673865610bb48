package core

import android.content.res.Configuration
import app.datastore.RootDisplay
import app.widget.BinderCallback
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

/**
 * The display a widget manifest is laid out for. The manifest root may name the screen width it
 * was designed for (`screenWidth`); layout units then scale to the device's width, else they are dp.
 */
class DisplayData(element: Element, root: ScreenElementRoot, private val callback: BinderCallback?) : RootDisplay {
    private val designWidth: Int = element.getAttribute("screenWidth").trim().toIntOrNull() ?: 0

    override var scale: Float = 1f
        private set
    override var rawWidth: Int = 0
        private set
    override var rawHeight: Int = 0
        private set
    override var density: Float = 1f
        private set
    override var uiMode: Int = 0
        private set

    /** The device's width in pixels. */
    val screenWidth: Int
        get() = rawWidth

    init {
        update(root, true)
    }

    /** Reads the display again; true when the density or the night mode changed. */
    fun update(root: ScreenElementRoot, force: Boolean): Boolean {
        val resources = root.engineContext.context.resources
        val metrics = resources.displayMetrics
        val oldDensity = density
        val oldUiMode = uiMode
        rawWidth = minOf(metrics.widthPixels, metrics.heightPixels)
        rawHeight = maxOf(metrics.widthPixels, metrics.heightPixels)
        density = metrics.density
        uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        scale = if (designWidth > 0) rawWidth.toFloat() / designWidth else density
        return !force && (oldDensity != density || oldUiMode != uiMode)
    }

    /** Factor of bitmap bytes between this screen's width and the given one. */
    fun scaleTo(width: Int): Float {
        if (rawWidth <= 0) return 1f
        val ratio = width.toFloat() / rawWidth
        return ratio * ratio
    }

    /** Night mode or density changed in the process: asks for a redraw. */
    fun onDisplayChanged(newUiMode: Int, densityDpi: Int) {
        if (newUiMode != uiMode || densityDpi != (density * 160).toInt()) {
            callback?.onResult("8", 200, true)
        }
    }
}
