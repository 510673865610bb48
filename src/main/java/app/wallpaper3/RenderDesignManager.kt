/*
 * Applies wallpaper commands from the most recent cached Bundle and relays event strings to
 * running engines over eventBus. cachedBundle must be set before handleCommand is called.
 * "set_wallpaper" and "res_update_finish" run applyBundle, which builds a ConfigInfo and stores
 * the role and both resource versions through SpUtils. It then publishes configInfo for
 * RenderDesignEngine.onCreate, copies the zip named by a content Uri into the cache and unpacks it
 * under cacheDir/<roleId>. "res_update_finish" posts its event only if that succeeds, while
 * "data_transparent" posts straight away.
 */
package app.wallpaper3

import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.event.CallbackParam
import app.event.EventBus
import app.util2.LogUtils
import app.util2.SpUtils
import com.wx.desktop.renderdesignconfig.model.ConfigInfo
import com.wx.desktop.renderdesignconfig.model.UserData
import com.wx.desktop.renderdesignconfig.model.UserInfo
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * 处理渲染设计相关的指令
 */
object RenderDesignManager {

    private const val TAG = "RenderDesignManager"
    private const val KEY_ROLE_ID = "role_id"
    private const val KEY_ZIP_URI = "zip_uri"

    val eventBus = EventBus()
    /**
     * Read by RenderDesignEngine.onCreate in preference to loading config itself; replaced on
     * every applyBundle.
     */
    var configInfo: ConfigInfo? = null
        private set

    // 这是最新更新的Bundle
    var cachedBundle: Bundle? = null

    fun handleCommand(command: String, context: Context): Boolean {
        // Each command reads the latest Bundle, and calling before one is cached throws.
        val bundle = cachedBundle ?: throw NullPointerException("RenderDesignManager bundle is null")
        LogUtils.logInfoTagged(TAG, "handleCommand $command")
        when (command) {
            "set_wallpaper" -> {
                return applyBundle(context, bundle)
            }

            "res_update_finish" -> {
                val ret = applyBundle(context, bundle)
                if (ret) {
                    val param = CallbackParam(1)
                    // E.g. eventFlag "play" and params "2" give "play;2"; a missing key
                    // contributes the text "null", and the engine splits on the semicolon.
                    param.data = bundle.getString("eventFlag") + ";" + bundle.getString("params")
                    eventBus.post(param)
                }
                return ret
            }

            "data_transparent" -> {
                val param = CallbackParam(1)
                param.data = bundle.getString("eventFlag") + ";" + bundle.getString("params")
                eventBus.post(param)
                return true
            }
        }
        // An unknown command changes nothing and reports false.
        return false
    }

    private fun applyBundle(context: Context, bundle: Bundle): Boolean {
        SpUtils.init(context)
        val roleID = bundle.getInt(KEY_ROLE_ID)
        // getInt yields 0 for an absent key, so a missing role and a role of 0 both abort with an
        // exception.
        if (roleID == 0) {
            throw Exception("RenderDesignManager, role_id is null")
        }
        val res1 = bundle.getInt("res1")
        val res2 = bundle.getInt("res2")
        val info = ConfigInfo()
        info.resK = bundle.getString("resK")
        info.resV = bundle.getString("resV")
        // 用户信息
        info.userInfo = UserInfo().also {
            it.roleID = roleID
            it.dlcList = UserData.toDlc(bundle.getString("dlc"))
        }
        // Role and resource versions are persisted before any file work, so they remain even if
        // unpacking later fails.
        SpUtils.setRoleId(info.userInfo.roleID)
        SpUtils.setResVersion1(info.userInfo.roleID, res1)
        SpUtils.setResVersion2(info.userInfo.roleID, res2)
        LogUtils.logInfoTagged(
            TAG,
            "handleCommand: resK ${info.resK != null}, resV ${info.resV != null}, roleId ${info.userInfo.roleID}"
        )
        // Published before the zip step, so engines see the new config even when applyBundle
        // returns false.
        configInfo = info
        var isApply: Boolean? = null
        // The result is true only when zip_uri is present, the copy yields a file and unzip
        // reports success; every other path ends as false.
        bundle.getString(KEY_ZIP_URI)?.also {
            val basePath = context.cacheDir.absolutePath
            if (null == basePath) {
                throw Exception("RenderDesignManager basePath is null")
            } else {
                val saveFile = downloadWallpaperZip(context, basePath, it, roleID)
                if (null != saveFile) {
                    isApply = unzipWallpaper(basePath, saveFile, roleID)
                }
                if (null == isApply) {
                    isApply = false
                    LogUtils.logWarnTagged(TAG, "saveFile is null")
                }
            }
        }
        if (null == isApply) {
            isApply = false
            LogUtils.logWarnTagged(TAG, "zipFileUri is null")
        }
        return isApply!!
    }

    /**
     * 从 Uri 复制动态壁纸zip包到本地
     */
    @Throws(FileNotFoundException::class)
    private fun downloadWallpaperZip(
        context: Context,
        basePath: String,
        zipUri: String,
        roleId: Int,
    ): File? {
        val fileUri = Uri.parse(zipUri)
        // This directory is wiped and recreated on each copy, so at most one downloaded zip is
        // kept there.
        val desDirPath = "$basePath/render_design"
        var saveFile: File? = null
        // 创建好目标目录
        if (prepareDirectory(desDirPath)) {
            // One file per role, e.g. role 7 gives render_design/7_wallpaper.zip.
            saveFile = File("$desDirPath/${roleId}_wallpaper.zip")
            context.contentResolver.openInputStream(fileUri)?.use { input ->
                FileOutputStream(saveFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
        return saveFile
    }


    /**
     * 解压动态壁纸 zip 包
     */
    private fun unzipWallpaper(basePath: String, saveFile: File, roleId: Int): Boolean {
        // E.g. role 7 unpacks into cacheDir/7, which prepareDirectory empties first so no files
        // from an earlier package remain.
        val desFileName = "$basePath/$roleId"
        var ret = false
        if (prepareDirectory(desFileName)) {
            // 解压zip
            ret = ZipUtils.unzip(saveFile, desFileName)
            // The zip is removed after extraction whatever unzip returned.
            ZipUtils.deleteDirectory(saveFile)
            LogUtils.logTagged(TAG, "innerUnZip is $ret")
        } else {
            LogUtils.logTagged(TAG, "innerUnZip createDir is fail")
        }
        return ret
    }

    /**
     * Deletes any existing tree, then returns whether mkdirs created the path; File.mkdirs returns
     * false when the directory already exists.
     */
    private fun prepareDirectory(path: String): Boolean {
        val target = File(path)
        val desFilePath = target.path
        if (target.exists()) {
            // 先删除目标目录
            ZipUtils.deleteDirectory(target)
        }
        return if (target.mkdirs()) {
            LogUtils.logTagged(TAG, "$target is $desFilePath create success")
            true
        } else {
            LogUtils.logTagged(TAG, "desDir is $desFilePath create fail")
            false
        }
    }

}
