/*
 * Hosts an image crop screen: it reads the crop sizes, aspect ratio, title, theme flag and image
 * Uri from the launching intent and passes the crop values to a CropFragment. Each extra is read
 * lazily on first access, then cached. onCreate inflates the layout, sets up system-bar padding
 * and a status-bar strip above the toolbar, then adds the fragment once. The theme hook switches
 * to a blue theme only when the intent asks for it.
 */
package com.heytap.widgetengine.home.editor.crop

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.commit
import com.google.android.material.appbar.AppBarLayout
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.ResManager
import com.heytap.widgetengine.home.view.StatusBarUtil
import com.heytap.widgetengine.util.AppUtils
import app.datastore.ColorIds
import app.datastore.DrawableIds
import app.datastore.IdRes
import app.datastore.LayoutIds
import res.StyleIds
import app.display2.IntentExtraUtil
import ripple.RippleUtils
import widget.crop.CropFragment

class CropActivity : BaseActivity() {
    companion object {
        /**
         * Pads the root by the system-bar insets on the left, right and bottom, but leaves the top
         * at zero. The status-bar strip added in onCreate fills that top area. Returning CONSUMED
         * stops the insets from reaching child views.
         */
        private fun applySystemBarsPadding(
            v: View,
            windowInsets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val insets: Insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            v.setPadding(insets.left, 0, insets.right, insets.bottom)
            return WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * If an extra is missing, title falls back to an empty string. The four crop numbers fall back
     * to 0, and that 0 is passed to the fragment unchanged.
     */
    private val titleLazy: Lazy<String> = lazy {
        IntentExtraUtil.getStringExtraSafe(intent, "title", "")
    }
    private val title: String
        get() = titleLazy.value

    private val outputXLazy: Lazy<Int> = lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "outputX", 0)
    }
    private val outputX: Int
        get() = outputXLazy.value

    private val outputYLazy: Lazy<Int> = lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "outputY", 0)
    }
    private val outputY: Int
        get() = outputYLazy.value

    private val aspectXLazy: Lazy<Int> = lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "aspectX", 0)
    }
    private val aspectX: Int
        get() = aspectXLazy.value

    private val aspectYLazy: Lazy<Int> = lazy {
        IntentExtraUtil.getIntExtraSafe(intent, "aspectY", 0)
    }
    private val aspectY: Int
        get() = aspectYLazy.value

    private val needBlueThemeLazy: Lazy<Boolean> = lazy {
        IntentExtraUtil.getBooleanExtraSafe(intent, "needSetBlueTheme", false)
    }
    private val needBlueTheme: Boolean
        get() = needBlueThemeLazy.value

    private val dataLazy: Lazy<Uri?> = lazy {
        intent.data
    }
    private val data: Uri?
        get() = dataLazy.value

    /**
     * Returns true only when the blue-theme extra is set, after applying that theme. Otherwise it
     * returns false and changes nothing.
     */
    override fun applyThemeOverlays(): Boolean {
        if (needBlueTheme) {
            setTheme(StyleIds.blueTheme)
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityCrop)
        StatusBarUtil.applyStatusBarStyle(this, ColorIds.statusBar, true)
        // The inset listener is installed only when the helper reports a target SDK of 35 or
        // higher. Below that, the root gets no inset padding.
        if (AppUtils.isTargetSdkAtLeast35(this)) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(IdRes.rootLayout)!!) { v, insets ->
                CropActivity.applySystemBarsPadding(v, insets)
            }
        }

        // Placeholder view filling the status bar area at the top of the app bar
        val mStatusBarView = ImageView(baseContext).apply {
            background = RippleUtils.getDrawable(this@CropActivity, DrawableIds.statusBarBackground, 0)
            scaleType = ImageView.ScaleType.FIT_XY
            // The strip is full width, and its height is the status-bar height from ResManager.
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResManager.getStatusBarHeight(baseContext))
            setLayoutParams(layoutParams)
        }
        // Index 0 puts the strip above every existing child of the app bar, including the toolbar.
        findViewById<AppBarLayout>(IdRes.appBarLayout)!!.addView(mStatusBarView, 0, mStatusBarView.layoutParams)

        val toolbar: Toolbar = findViewById(IdRes.toolbar)!!
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setTitle(title)
        }

        // When the activity is recreated, the fragment manager restores the existing fragment.
        // Adding it again here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add(
                    IdRes.fragmentContainer,
                    CropFragment::class.java,
                    bundleOf(
                        "outputX" to outputX,
                        "outputY" to outputY,
                        "aspectX" to aspectX,
                        "aspectY" to aspectY,
                        "data" to data
                    ),
                )
            }
        }
    }

    /**
     * Up navigation closes the screen. The method returns true for every item, so no selection
     * falls through to the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            finish()
        }
        return true
    }
}
