package app.scene2

import fenlanex.FenlaNexElement2
import app.config.ContentType
import app.config.GameConfig
import app.render.element.VideoElement
import app.scene.Utils
import app.scene3.SceneManager
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Timed video scene that copies IniSceneVideo fields into config and, on enter, builds a
 * VideoElement at ini.pos. The element loops when isLoop > 0, and the scene starts when the
 * element reports an index change.
 */
class ContentFenlaNex(
    sceneManager: SceneManager,
    private val ini: IniSceneVideo,
    key: String
) : TimedScene<FenlaNexElement2, VideoElement>(sceneManager, key) {

    init {
        init()
    }

    override fun loadConfig() {
        config.actionId = ini.id
        config.type = ContentType.VIDEO.value
        config.deadDisappearParam = ini.deadDisappearParam
        config.playParam = ini.deadParam
        config.exitParam = ini.exitScene.toString()
        config.delayTime = ini.delayTime
        config.appearParam = ini.appearParam
        config.layer = ini.layer
    }

    override fun onEnter() {
        val point = Utils.parsePoint(ini.pos)
        view = VideoElement(
            sceneManager,
            Utils.resolveSceneFile(ini.res),
            point.x,
            point.y,
            ini.layer.toFloat() / GameConfig.layerScale(),
            ini.isLoop > 0,
            true,
            object : FenlaNexElement2.OnIndexChangeListener {
                override fun onIndexChanged(index: Int) {
                    start()
                }
            })
        // create() runs later on the main dispatcher, so onEnter returns before the element is
        // created, and the safe call skips creation if view is null by then.
        GlobalScope.launch(Dispatchers.Main) { view?.create() }
    }
}
