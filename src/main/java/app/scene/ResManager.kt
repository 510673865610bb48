/*
 * Loads the per-role wallpaper configuration and builds scene objects from it. init sets the app
 * context, resolves the directories through updateDirs, loads or reloads IniData from
 * wallpaper.json, primes DataChecker, then flips ready and notifies any registered listener.
 * createScene later reads records from that IniData by id, so it only yields scenes after init has
 * run. The directory fields and hasSecondRes are shared state that Utils and SceneChecker read
 * directly.
 */
package app.scene

import android.content.Context
import app.condition.IniData
import app.scene2.ContentAlphaImage
import app.scene2.ContentFenlaNex
import app.scene2.ContentVideo
import app.scene2.DialogueScene
import app.scene2.EmptyScene
import app.scene2.ImageScene
import app.scene2.SpineSceneNode
import app.scene2.TimedScene
import app.scene3.SceneManager
import app.util2.AppContextHolder
import app.util2.LogUtils
import app.util2.TextUtils2
import app.config.ContentType
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneDialogue
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneEmpty
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneImage
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneSpine
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneVideo
import com.wx.desktop.renderdesignconfig.model.VersionData
import app.listener.LoadFinishListener

object ResManager {
    /**
     * Chooses between bundled assets and the external files directory in updateDirs; only its
     * initial value is assigned here.
     */
    private var useAssets = false
    /**
     * Created on the first init; later inits reload the same instance from the new path.
     */
    var iniManager: IniData? = null
        private set
    /**
     * Cleared at the start of init and set again only after IniData and DataChecker are both
     * initialised, so a reader sees false during a reload.
     */
    var ready = false
        private set

    /**
     * Only one listener is held; setLoadFinishListener replaces any earlier one.
     */
    private var loadFinishListener: LoadFinishListener? = null

    private const val TAG = "ResManager"

    /**
     * Resolved lazily once, then reused for every role; a blank value makes updateDirs query
     * getExternalFilesDir again.
     */
    var externalDir = ""
    var wallpaperDir = ""
        private set
    var sceneDir = ""
        private set

    /**
     * Refreshed per role in updateDirs; SceneChecker rejects non-default scenes while it is false.
     */
    var hasSecondRes = true
        private set

    /**
     * Must run before createScene, because the scene records come from the IniData it loads.
     * Calling it again with another roleId re-points the directories and reloads the
     * configuration.
     */
    fun init(context: Context, roleId: Int) {
        AppContextHolder.setAppContext(context)
        LogUtils.logInfoTagged(TAG, "init 初始化配置 roleID = $roleId")
        ready = false
        updateDirs(context, roleId)
        val path = wallpaperDir + "wallpaper.json"

        if (iniManager != null) {
            iniManager!!.load(path, context)
        } else {
            iniManager = IniData(path, context)
        }
        // DataChecker receives the freshly loaded IniData before ready is set, so condition checks
        // never run against the previous role's data once ready is true.
        DataChecker.init(context, iniManager!!)
        ready = true
        // The listener fires here only if it was registered before this check; registering it
        // afterwards never triggers onFinish for a load that already finished. Scene reads ready
        // and registers under this object's lock, so it either sees ready or is seen here.
        synchronized(this) {
            LogUtils.logWarnTagged(TAG, "init 初始化配置 loadFinishListener = null : ${loadFinishListener == null}")
            if(loadFinishListener!=null){
                loadFinishListener!!.onFinish()
            }
        }

    }

    /**
     * Maps the numeric content type to a scene class, looks up the record by id, and picks the
     * variant from record fields. It returns null when iniManager is null, the id has no record,
     * or the type is unknown.
     */
    fun createScene(
        sceneManager: SceneManager,
        sceneType: Int,
        id: Int,
        key: String
    ): TimedScene<*, *>? {
        when (ContentType.fromId(sceneType)) {
            ContentType.IMAGE -> {
                val iniSceneImage = iniManager?.getById(id, IniSceneImage::class.java)
                if (iniSceneImage == null) {
                    LogUtils.logInfoTagged(TAG, "IniSceneImage can not found = $id")
                    return null
                } else {
                    // A substring test, not a suffix test: "bg.png" and "bg.png.bak" both give
                    // ImageScene, while "bg.jpg" gives ContentAlphaImage.
                    if (iniSceneImage.res.contains(".png")) {
                        return ImageScene(sceneManager, iniSceneImage, key)
                    } else {
                        return ContentAlphaImage(sceneManager, iniSceneImage, key)
                    }
                }

            }

            ContentType.SPINE -> {
                val iniSceneSpine = iniManager?.getById(id, IniSceneSpine::class.java)
                if (iniSceneSpine == null) {
                    LogUtils.logInfoTagged(TAG, "IniSceneSpine can not found = $id")
                    return null
                } else {
                    return SpineSceneNode(sceneManager, iniSceneSpine, key)
                }
            }

            ContentType.VIDEO -> {
                val iniSceneVideo = iniManager?.getById(id, IniSceneVideo::class.java)
                if (iniSceneVideo == null) {
                    LogUtils.logInfoTagged(TAG, "IniSceneVideo can not found = $id")
                        return null
                } else {
                    // Any positive isAlpha, for example 1, selects ContentFenlaNex; 0 or a
                    // negative value selects ContentVideo.
                    if (iniSceneVideo.isAlpha > 0) {
                        return ContentFenlaNex(sceneManager, iniSceneVideo, key)
                    } else {
                        return ContentVideo(sceneManager, iniSceneVideo, key)
                    }
                }

            }

            ContentType.DIALOGUE -> {
                val iniSceneDialogue = iniManager?.getById(id, IniSceneDialogue::class.java)
                if (iniSceneDialogue == null) {
                    LogUtils.logInfoTagged(TAG, "IniSceneDialogue can not found = $id")
                        return null
                } else {
                    return DialogueScene(sceneManager, iniSceneDialogue, key)
                }
            }

            ContentType.EMPTY -> {
                val iniSceneEmpty = iniManager?.getById(id, IniSceneEmpty::class.java)
                if (iniSceneEmpty == null) {
                    LogUtils.logInfoTagged(TAG, "IniSceneEmpty can not found = $id")
                        return null
                } else {
                    return EmptyScene(sceneManager, iniSceneEmpty, key)
                }
            }

            else -> {
                LogUtils.logInfoTagged(TAG, "场景内容找不到类型:${sceneType}")
                return null
            }
        }
    }

    /**
     * With role 7 and externalDir "/x/files", both wallpaperDir and sceneDir become
     * "/x/files/7/wallpaper/". In asset mode sceneDir is "/android_asset/" while wallpaperDir is
     * left empty.
     */
    fun updateDirs(context: Context, roleId: Int) {
        val wallpaperDir: String
        if (useAssets) {
            wallpaperDir = "/android_asset/"
            this.wallpaperDir = ""
        } else {
            if (TextUtils2.isEmpty(externalDir)) {
                // If no external storage directory is available, externalDir stays empty and the
                // paths start at "/7/wallpaper/".
                externalDir = context.getExternalFilesDir("")?.absolutePath ?: ""
            }
            wallpaperDir = "$externalDir/$roleId/wallpaper/"
            this.wallpaperDir = wallpaperDir
        }
        sceneDir=wallpaperDir
        hasSecondRes = VersionData.isHaveSecondRes(roleId)
    }

    fun setLoadFinishListener(listener: LoadFinishListener) {
        loadFinishListener = listener
    }
}
