package app.scene2

import fenlanex.AnimatedSprite
import app.config.ContentType
import app.config.GameConfig
import app.render.element.AtlasElement
import app.scene.Utils
import app.scene3.SceneManager
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneImage

/**
 * Timed image scene that copies IniSceneImage fields into config and, on enter, places an
 * AtlasElement at ini.pos with its depth taken from the layer; the scene starts once the sprite
 * reports it is prepared.
 */
class ContentAlphaImage(
    sceneManager: SceneManager,
    private val ini: IniSceneImage,
    key: String
) : TimedScene<AnimatedSprite, AtlasElement>(sceneManager, key) {

    init {
        init()
    }

    /**
     * Field names cross over here: playParam takes deadParam, exitParam takes pos, positionParam
     * takes scaleParam, and actionKind takes moveType.
     */
    override fun loadConfig() {
        config.actionId = ini.id
        config.type = ContentType.IMAGE.value
        config.deadDisappearParam = ini.deadDisappearParam
        config.playParam = ini.deadParam
        config.exitParam = ini.pos
        config.lineParam = ini.moveParam
        config.actionKind = ini.moveType
        config.positionParam = ini.scaleParam
        config.delayTime = ini.delayTime
        config.appearParam = ini.appearParam
        config.layer = ini.layer
    }

    override fun onEnter() {
        val point = Utils.parsePoint(ini.pos)
        // Depth is layer / layerScale(); for example, layer 3 with a scale of 10 would give 0.3.
        view = AtlasElement(
            sceneManager,
            Utils.resolveWallpaperFile(ini.res),
            point.x,
            point.y,
            ini.layer.toFloat() / GameConfig.layerScale()
        )
        view?.setListener(object : AnimatedSprite.AnimationListener {
            override fun onPrepared() {
                start()
            }

            override fun onComplete() {}
        })
    }
}
