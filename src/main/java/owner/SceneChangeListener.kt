/*
 * Callback that receives the SceneInfo of a scene change.
 */
package owner

import com.heytap.colorfulengine.lifecycle.model.SceneInfo

interface SceneChangeListener {
    fun onSceneChanged(sceneInfo: SceneInfo)
}
