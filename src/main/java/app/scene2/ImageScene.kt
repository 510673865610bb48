package app.scene2

import app.render.element.ImageElement
import app.scene.Utils
import app.scene.Utils.Point2
import app.scene3.SceneManager
import fenlanex.GradientElement
import bh.ContentType
import bh.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneImage

class ImageScene(sceneManager: SceneManager, ini: IniSceneImage, key: String) :
    TimedScene<GradientElement, ImageElement?>(sceneManager, key) {
    private val imageIni: IniSceneImage = ini

    init {
        setup()
    }

    public override fun onEnter() {
        val pos: Point2 = Utils.parsePoint(imageIni.getPos())
        // The layer is the ini layer divided by GameConfig.layerScale().
        view = ImageElement(
            sceneManager,
            Utils.resolveWallpaperFile(imageIni.getRes()),
            pos.x, pos.y,
            imageIni.getLayer() / GameConfig.layerScale()
        )
        // start() waits for the image to report ready, so scene timing does not begin before the
        // picture is loaded.
        view?.setLoadListener(object : GradientElement.Listener {
            public override fun onReady() {
                start()
            }
        })
    }

    /**
     * Fields map by this list, not by name. The ini position feeds setExitParam, the dead param
     * feeds setPlayParam, and the scale param feeds setPositionParam.
     */
    public override fun loadConfig() {
        config.setActionId(imageIni.getID())
        config.setType(ContentType.IMAGE.typeId())
        config.setDeadDisappearParam(imageIni.getDeadDisappearParam())
        config.setPlayParam(imageIni.getDeadParam())
        config.setExitParam(imageIni.getPos())
        config.setLineParam(imageIni.getMoveParam())
        config.setActionKind(imageIni.getMoveType())
        config.setPositionParam(imageIni.getScaleParam())
        config.setDelayTime(imageIni.getDelayTime())
        config.setAppearParam(imageIni.getAppearParam())
        config.setLayer(imageIni.getLayer())
    }
}
