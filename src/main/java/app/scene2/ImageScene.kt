/*
 * Shows a single image scene described by an ini entry. loadConfig copies the ini's ID, type,
 * layer, timing and motion parameters into the shared config. onEnter creates the image at the
 * parsed position, with a layer scaled by the game's layer scale, and calls start only once the
 * image reports it is ready.
 */
package app.scene2

import app.render.element.ImageElement
import app.scene.Utils
import app.scene.Utils.Point2
import app.scene3.SceneManager
import fenlanex.GradientElement
import app.config.ContentType
import app.config.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneImage

class ImageScene(sceneManager: SceneManager, ini: IniSceneImage, key: String) :
    TimedScene<GradientElement, ImageElement>(sceneManager, key) {
    private val imageIni: IniSceneImage = ini

    init {
        init()
    }

    public override fun onEnter() {
        val pos: Point2 = Utils.parsePoint(imageIni.getPos())
        // The layer is divided by the global layer scale, so a layer equal to that scale gives 1.
        view = ImageElement(
            sceneManager,
            Utils.resolveWallpaperFile(imageIni.getRes()),
            pos.x, pos.y,
            imageIni.getLayer() / GameConfig.layerScale()
        )
        // Starting waits for the image to load, so timed behaviour never begins on an image that
        // isn't loaded yet.
        view?.setOnLoadListener(object : GradientElement.Listener {
            public override fun onReady() {
                start()
            }
        })
    }

    public override fun loadConfig() {
        config.actionId = imageIni.getID()
        config.type = ContentType.IMAGE.value
        config.deadDisappearParam = imageIni.getDeadDisappearParam()
        config.playParam = imageIni.getDeadParam()
        config.exitParam = imageIni.getPos()
        config.lineParam = imageIni.getMoveParam()
        config.actionKind = imageIni.getMoveType()
        config.positionParam = imageIni.getScaleParam()
        config.delayTime = imageIni.getDelayTime()
        config.appearParam = imageIni.getAppearParam()
        config.layer = imageIni.getLayer()
    }
}
