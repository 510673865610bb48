/*
 * ViewModel exposing a LiveData of SceneInfo that starts with a default SceneInfo, so observers
 * receive a non-null value before any update.
 */
package app.scene4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.heytap.colorfulengine.lifecycle.model.SceneInfo;

public final class SceneViewModel extends ViewModel {
    private final MutableLiveData<SceneInfo> sceneInfo = new MutableLiveData<>(new SceneInfo());

    public final MutableLiveData<SceneInfo> getSceneInfo() {
        return this.sceneInfo;
    }
}
