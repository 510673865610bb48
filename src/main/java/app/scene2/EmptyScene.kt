/*
 * A scene with no image of its own: at construction it starts a DialoguePlayer with the EMPTY
 * content type and this ini's ID, and destroy stops that player before the base scene is
 * destroyed.
 */
package app.scene2

import app.render.element.ImageElement
import app.scene.DialoguePlayer
import app.scene3.SceneManager
import fenlanex.GradientElement
import app.config.ContentType
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneEmpty

class EmptyScene(sceneManager: SceneManager, ini: IniSceneEmpty, key: String) :
    TimedScene<GradientElement, ImageElement>(sceneManager, key) {
    private val iniData: IniSceneEmpty = ini
    private val emptyManager: DialoguePlayer = DialoguePlayer(sceneManager, this)

    init {
        emptyManager.start(ContentType.EMPTY.value, iniData.getID(),"")
    }


    override fun destroy(force: Boolean) {
        if (emptyManager != null) {
            emptyManager.stop(force)
        }
        super.destroy(force)
    }
}
