/*
 * Turns a launching intent into a call on the widget engine's content provider and then finishes
 * at once. onCreate sets up an edge-to-edge window, starts the foreground service and spawns a
 * worker thread; that thread calls the provider with (method, arg, requestExtras). For the three
 * apply methods, the thread first copies the resource and data URIs to local temp files and writes
 * the paths back into requestExtras. A switch request that names no image and no widget entry goes
 * to dispatchWidgetRequest, which may open WidgetEditActivity instead of calling the provider.
 */
package com.heytap.widgetengine.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.heytap.widgetengine.CommonDataRepository
import com.heytap.widgetengine.home.view.BaseActivity
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.WeLog
import app.datastore.RenderContext
import app.datastore.getNestedElements
import app.display2.IntentExtraUtil
import app.display2.WidgetFileUtil
import java.io.File
import java.io.StringReader
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import org.xml.sax.InputSource
import statistics.StatisticsUtils
import statistics.TrackItem

class ThemeWidgetActivity : BaseActivity() {

  /**
   * Lazy values are read on first use, either in onCreate's debug log or on the worker thread.
   */
  private val method by lazy { IntentExtraUtil.getStringExtraSafe(intent, "method") }
  private val arg by lazy { IntentExtraUtil.getStringExtraSafe(intent, "arg") }
  /**
   * Defaults to "[]". The apply branch writes this value into requestExtras, replacing any
   * "primary_cards" the bundle already held.
   */
  private val primaryCards: String by lazy {
    IntentExtraUtil.getStringExtraSafe(
      intent,
      "primary_cards",
      "[]"
    )
  }
  /**
   * Null when the intent has no "extras" bundle. The worker thread edits this same Bundle instance
   * in place before passing it to the provider or to dispatchWidgetRequest.
   */
  private val requestExtras by lazy { intent?.getBundleExtra("extras") }

  /**
   * Chooses between the edit screen and a direct provider call for a switch request. It reads
   * requestExtras after onCreate has replaced the URI extras with local file paths.
   */
  private fun dispatchWidgetRequest(widgetResFilePath: String?, widgetResFileUri: Uri?) {
    // Each value is read from requestExtras with runCatching and falls back to a default value.
    val requestId =
      kotlin.runCatching {
          // Bundle.getInt returns 0 for a missing key, so generateId is reached through the elvis
          // only when requestExtras is null.
          requestExtras?.getInt("requestId")
            ?: CommonDataRepository.generateId(RenderContext(this, this))
        }
        .getOrDefault(CommonDataRepository.generateId(RenderContext(this, this)))
    val title = kotlin.runCatching { requestExtras?.getString("title") ?: "" }.getOrDefault("")
    val productName =
      kotlin.runCatching { requestExtras?.getString("product_name") ?: "" }.getOrDefault("")
    // A missing key gives "" through the elvis. "{}" is used only if the read throws.
    val editFrom = kotlin.runCatching { requestExtras?.getString("edit_from") ?: "" }.getOrDefault("{}")
    val extraDataForStartThemeStore =
      kotlin.runCatching { requestExtras?.getString("extra_data_for_start_theme_store") ?: "{}" }
        .getOrDefault("{}")
    val primaryCards =
      kotlin.runCatching { requestExtras?.getString("primary_cards") ?: "[]" }.getOrDefault("[]")
    val fromPkg = kotlin.runCatching { requestExtras?.getString("from_pkg") ?: "" }.getOrDefault("")

    val applyUniqueKey =
      kotlin.runCatching { requestExtras?.getString("apply_unique_key") ?: "" }.getOrDefault("")
    val resId = kotlin.runCatching { requestExtras?.getLong("res_id") }.getOrDefault(0L)
    val mResPackageName =
      kotlin.runCatching { requestExtras?.getString("res_packagename") ?: "" }.getOrDefault("")
    val mResType = kotlin.runCatching { requestExtras?.getInt("res_type") ?: 0 }.getOrDefault(0)
    val mResTypeName =
      kotlin.runCatching { requestExtras?.getString("res_type_name") ?: "" }.getOrDefault("")

    // Null when the bundle or the "stat_map" entry is absent.
    val statMapBundle = kotlin.runCatching { requestExtras?.getBundle("stat_map") }.getOrNull()

    // Takes the first zip entry that names a widget directory. For example,
    // "a/theme-widget1/w4_h2/widget3/" matches, but ".../widget3/manifest.xml" does not, because
    // the whole name must end at the slash. An unreadable or null path is logged and reported, and
    // the result becomes null.
    val widgetList =
      runCatching {
          ZipFile(widgetResFilePath).use {
            val regex = Regex("^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/")
            it.entries().toList().filter {
                regex.matches(it.name)
              }
            .map { it.name }
          }
        }
        .onFailure { e ->
          WeLog.warn("ThemeWidgetProvider", "getWidgetList fail catch exception = $e")
          StatisticsUtils.sendUnzipErrorEvent(
            TrackItem(widgetResFileUri.toString(), "", 0, ""),
            "ThemeWidgetProvider.getWidgetList",
            widgetResFilePath,
            e
          )
        }
        .getOrDefault(listOf())
        .firstOrNull()

    // Parses every matching manifest.xml, but only the first one's result is kept. The result is
    // true when getNestedElements finds any Input/InputGroup elements, and null when there is no
    // manifest or the zip cannot be read.
    val hasSwitchApply =
      runCatching {
          ZipFile(widgetResFilePath).use {
            val regex =
              Regex("^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/manifest.xml")
            it.entries()
              .toList()
              .filter {
                regex.matches(it.name)
              }
              .map { ze ->
                it.getInputStream(ze).use { inputStream ->
                  val documentBuilderFactory =
                    DocumentBuilderFactory.newInstance()
                  val documentBuilder =
                    documentBuilderFactory.newDocumentBuilder()
                  // Any external entity in the manifest resolves to empty text, so the parser
                  // loads nothing outside the zip.
                  documentBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                  val document = documentBuilder.parse(inputStream)
                  val rootNode = document.documentElement
                  rootNode.getNestedElements("Input", "InputGroup").isNotEmpty()
                }
              }
          }
        }
        .onFailure {
          WeLog.warn("ThemeWidgetProvider", "requestApplySwitchWidget fail catch exception = $it")
          StatisticsUtils.sendUnzipErrorEvent(
            TrackItem(widgetResFileUri.toString(), "", 0, ""),
            "requestApplySwitchWidget",
            widgetResFilePath,
            it
          )
        }
        .getOrDefault(listOf())
        .firstOrNull()
    // Comparing with true treats a null result (no manifest or a failure) the same as false.
    if (true == hasSwitchApply) {
      // Hands the editor every value read above, along with the widget directory entry found in
      // the zip, which may be null.
      val intent = Intent(this, WidgetEditActivity::class.java)
      intent.putExtra("requestId", requestId)
      intent.putExtra("res_file_path", widgetResFilePath)
      intent.putExtra("edit_from", editFrom)
      intent.putExtra("extra_data_for_start_theme_store", extraDataForStartThemeStore)
      intent.putExtra("primary_cards", primaryCards)
      intent.putExtra("widgetZipEntryName", widgetList)
      intent.putExtra("apply_unique_key", applyUniqueKey)
      intent.putExtra("res_id", resId)
      intent.putExtra("res_packagename", mResPackageName)
      intent.putExtra("res_type", mResType)
      intent.putExtra("res_type_name", mResTypeName)
      intent.putExtra("title", title)
      intent.putExtra("product_name", productName)
      intent.putExtra("from_pkg", fromPkg)
      intent.putExtra("stat_map", statMapBundle)
      ContextCompat.startActivity(this, intent, null)
    } else {
      // Without switch inputs, the request goes to the provider unchanged, with the same method,
      // arg and rewritten extras.
      WeLog.debug("ThemeWidgetActivity", "acquireContentProviderClient")
      contentResolver
        .acquireContentProviderClient("com.heytap.colorfulengine.widgetengine.ThemeWidgetProvider")
        ?.use { it.call(method, arg, requestExtras) }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Logs every key/value of the extras bundle only when debug logging is on.
    if (WeLog.isDebugEnabled()) {
      WeLog.logAppInfo(
        this,
        "ThemeWidgetActivity",
        "${this.hashCode()} onCreate method=$method, arg=$arg, extra=${this.intent.extras}, extra.extra=${requestExtras?.keySet()?.map { it to requestExtras?.get(it) }}"
      )
    }
    configureWindow()
    WidgetForegroundService.startService(this)
    val appContext = applicationContext
    // The provider call and file copying run off the main thread. finish() below does not wait for
    // this thread.
    thread {
      // Reuses a caller-supplied session id when one is present. Otherwise it creates a new UUID
      // so the whole request shares one id.
      val sessionInBundle = requestExtras?.getString("widget.task.session", "") ?: ""
      val session =
        if (TextUtils.isEmpty(sessionInBundle)) AppUtils.generateUuid() else sessionInBundle
      WeLog.debug(
        "ThemeWidgetActivity",
        "Work thread start, ${Thread.currentThread()}, $method" +
          " sessionInBundle=$sessionInBundle session=$session"
      )
      when (method) {
        "requestApplyUpdateWidget",
        "requestApplyAddWidget",
        "requestApplySwitchWidget" -> {
          // The prefix marks the temp file copies by request kind; for example,
          // requestApplyAddWidget gives "3_".
          val prefix =
            when (method) {
              "requestGetEditInfo" -> "5_"
              "requestApplyAddWidget" -> "3_"
              "requestApplySwitchWidget" -> "2_"
              "requestApplyUpdateWidget" -> "4_"
              else -> "0_"
            }
          // API 33+ uses the typed getParcelable. Older releases cast the untyped value, so a
          // non-Uri value becomes null. Any exception also yields null.
          val widgetResFileUri =
            runCatching {
                requestExtras?.let {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("widgetResFileUri", Uri::class.java)
                  } else {
                    it.getParcelable<Parcelable>("widgetResFileUri") as? Uri
                  }
                }
              }
              .getOrNull()
          // A Uri is copied into a local temp file and that file's path is used. Without a Uri, a
          // string under the same key is taken as a path; it becomes "" if missing, or null when
          // requestExtras is null.
          val widgetResFilePath =
            widgetResFileUri?.let { WidgetFileUtil.saveInstallTmpFile(appContext, it, prefix) }
              ?: requestExtras?.getString("widgetResFileUri", "")
          val widgetDataFileUri =
            runCatching {
                requestExtras?.let {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("widgetDataFileUri", Uri::class.java)
                  } else {
                    it.getParcelable<Parcelable>("widgetDataFileUri") as? Uri
                  }
                }
              }
              .getOrNull()
          // Resolves the data file the same way as the resource file, using the same prefix.
          val widgetDataFilePath =
            widgetDataFileUri?.let { WidgetFileUtil.saveInstallTmpFile(appContext, it, prefix) }
              ?: requestExtras?.getString("widgetDataFileUri", "")
          // Stores a newly made session id so the provider sees the same session that this thread
          // logged.
          if (sessionInBundle != session) {
            requestExtras?.putString("widget.task.session", session)
          }
          if (WeLog.isDebugEnabled()) {
            WeLog.debug(
              "ThemeWidgetActivity",
              "primaryCards $primaryCards $method session=$session" +
                " resFileUri=$widgetResFileUri resFilePath=$widgetResFilePath, exists ${File(widgetResFilePath.toString()).exists()}" +
                " dataFileUri=$widgetDataFileUri dataFilePath=$widgetDataFilePath, exists ${File(widgetDataFilePath.toString()).exists()}"
            )
          }
          // Replaces the Uri values with String paths under the same keys, so the provider and
          // dispatchWidgetRequest receive file paths.
          requestExtras?.remove("widgetResFileUri")
          requestExtras?.putString("widgetResFileUri", widgetResFilePath)
          requestExtras?.remove("widgetDataFileUri")
          requestExtras?.putString("widgetDataFileUri", widgetDataFilePath)
          requestExtras?.remove("primary_cards")
          requestExtras?.putString("primary_cards", primaryCards)

          // 检查是否已指定图片资源或组件条目
          val imgId = requestExtras?.getString("cardImgID") ?: requestExtras?.getString("img_id")
          // A caller can name the widget directory directly; this skips the zip scan.
          val widgetList = requestExtras?.getString("widgetZipEntryName")
          // True when either an image id (cardImgID, else img_id) or a widget entry name is
          // present.
          val hasImgId = !imgId.isNullOrEmpty() || !widgetList.isNullOrEmpty()

          // requestApplySwitchWidget 且两者都未指定时，先判断是否需要进入编辑 Activity
          if (method == "requestApplySwitchWidget" && !hasImgId) {
            // Only a switch request with neither value reaches the zip scan and the possible
            // hand-off to the editor.
            dispatchWidgetRequest(widgetResFilePath, widgetResFileUri)
          } else {
            WeLog.debug("ThemeWidgetActivity", "acquireContentProviderClient")
            appContext
              .contentResolver
              .acquireContentProviderClient(
                "com.heytap.colorfulengine.widgetengine.ThemeWidgetProvider"
              )
              ?.use { it.call(method, arg, requestExtras) }
          }
        }
        else -> {
          // All other methods go through with requestExtras exactly as the intent supplied it.
          WeLog.debug("ThemeWidgetActivity", "acquireContentProviderClient")
          appContext
            .contentResolver
            .acquireContentProviderClient(
              "com.heytap.colorfulengine.widgetengine.ThemeWidgetProvider"
            )
            ?.use { it.call(method, arg, requestExtras) }
        }
      }
      // Sent after the provider call or editor launch has returned, still on the worker thread.
      StatisticsUtils.sendOnDisplayEvent(applicationContext)
    }
    // The activity closes right away, while the worker thread keeps running with the application
    // context it captured.
    finish()
  }

  /**
   * Makes the window draw behind transparent status and navigation bars, with a stable full-screen
   * layout.
   */
  @SuppressLint("NewApi")
  private fun configureWindow() {
    window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window?.decorView?.systemUiVisibility =
      (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    val sdkInt = Build.VERSION.SDK_INT
    window?.statusBarColor = Color.TRANSPARENT
    window?.navigationBarColor = Color.TRANSPARENT
    if (sdkInt >= Build.VERSION_CODES.Q) {
      // From Android Q on, this also turns off the system contrast scrim, so the navigation bar
      // stays fully transparent.
      window?.isNavigationBarContrastEnforced = false
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // The hashCode matches the one logged in onCreate, so both log lines can be tied to the same
    // instance.
    WeLog.debug("ThemeWidgetActivity", "${this.hashCode()} onDestroy")
  }

  companion object
}
