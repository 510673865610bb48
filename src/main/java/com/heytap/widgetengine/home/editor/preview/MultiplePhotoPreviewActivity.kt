/*
 * Hosts a photo preview screen. It reads the crop size, item limit, photo URI arrays, save
 * directory, start position and theme flag from the launching intent. It sets up a toolbar with a
 * view behind the status bar. On first creation it adds a PrimaryFragment that receives all of
 * these values as arguments. Each extra is read lazily, on first access, and falls back to zero,
 * an empty string or false when it is absent.
 */
package com.heytap.widgetengine.home.editor.preview

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import com.google.android.material.appbar.AppBarLayout
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.home.view.ResManager
import com.heytap.widgetengine.home.view.StatusBarUtil
import com.heytap.widgetengine.util.WeLog
import app.display2.IntentExtraUtil
import preview.ParcelableArrayUtil
import app.editor.preview.PhotoPreviewHost
import app.editor.preview.PrimaryFragment
import res.R
import ripple.RippleUtils

class MultiplePhotoPreviewActivity : BaseActivity(), PhotoPreviewHost {
  private val outputX by lazy {
    IntentExtraUtil.getIntExtraSafe(intent, "outputX", 0)
  }
  private val outputY by lazy {
    IntentExtraUtil.getIntExtraSafe(intent, "outputY", 0)
  }
  /**
   * Overrides the PhotoPreviewHost property, so the limit is available through the host interface
   * as well as in the fragment arguments.
   */
  override val maxItems by lazy {
    IntentExtraUtil.getIntExtraSafe(intent, "maxItems", 0)
  }

  private val listIn by lazy {
    ParcelableArrayUtil.getParcelableArray(intent, "listIn", Uri::class.java)
  }
  private val listOrigin by lazy {
    ParcelableArrayUtil.getParcelableArray(intent, "listOrigin", Uri::class.java)
  }
  private val saveDir by lazy {
    IntentExtraUtil.getStringExtraSafe(intent, "saveDir", "")
  }
  private val selectPos by lazy {
    IntentExtraUtil.getIntExtraSafe(intent, "selectPos", 0)
  }
  private val needSetBlueTheme by lazy {
    IntentExtraUtil.getBooleanExtraSafe(intent, "needSetBlueTheme", false)
  }

  override val selectedPosition: Int
    get() = selectPos

  /**
   * Returns true only when the intent flag applied the blue theme through setTheme; otherwise the
   * theme is left unchanged.
   */
  override fun applyThemeOverlays(): Boolean {
    if (needSetBlueTheme) {
      setTheme(R.style.blueTheme)
      return true
    }
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_photo_preview)

    StatusBarUtil.applyStatusBarStyle(this, R.color.preview_status_bar, true)
    // Background view covering the status bar area at the top of the app bar
    val statusBarView = ImageView(baseContext)
    statusBarView.background =
      RippleUtils.getDrawable(this, R.drawable.previewBackground, 0)
    statusBarView.scaleType = ImageView.ScaleType.FIT_XY
    // The height equals the status bar height, so the view fills exactly that strip.
    val statusBarViewLayoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ResManager.getStatusBarHeight(baseContext)
    )
    statusBarView.layoutParams = statusBarViewLayoutParams
    // Index 0 places the view before the toolbar inside the app bar. If no appBar is found, the
    // view is not added.
    findViewById<AppBarLayout>(R.id.appBar)
      ?.addView(statusBarView, 0, statusBarViewLayoutParams)

    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeButtonEnabled(true)
    }
    // After recreation the fragment manager restores the existing fragment, so adding it again
    // here would create a duplicate.
    if (savedInstanceState == null) {
      WeLog.debug(
        "MultiplePhotoPreviewActivity",
        "onCreate maxItems=$maxItems outputX=$outputX outputY=$outputY selectPos=$selectPos"
      )
      val primaryFragment = supportFragmentManager.beginTransaction()
      primaryFragment.setReorderingAllowed(true)
      // The fragment is added by class, so the fragment manager creates it and passes this bundle,
      // keyed by the intent extra names, as its arguments.
      primaryFragment.add(
        R.id.fragmentContainer,
        PrimaryFragment::class.java,
        bundleOf(
          "maxItems" to maxItems,
          "listIn" to listIn,
          "listOrigin" to listOrigin,
          "saveDir" to saveDir,
          "outputX" to outputX,
          "outputY" to outputY,
          "selectPos" to selectPos,
          "needSetBlueTheme" to needSetBlueTheme
        )
      )
      primaryFragment.commit()
    }
  }
}
