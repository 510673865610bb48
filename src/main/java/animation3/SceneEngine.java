/*
 * Declares a scene engine that takes scene info, a surface with its size, orientation and
 * multi-window flag, is initialized with the application and graffiti config, and exposes its
 * AnimationEngine. The nested helper substitutes defaulted setSurface arguments selected by a bit
 * mask, then delegates to the engine's own setSurface.
 */
package animation3;

import android.app.Application;
import android.view.Surface;

import com.heytap.colorfulengine.lifecycle.model.SceneInfo;

import wallpaper.graffiti.PhotoGraffitiConfig;

public interface SceneEngine {

    void setScene(SceneInfo sceneInfo);

    void setSurface(Surface surface, int width, int height, int orientation, boolean isInMultiWindowMode);

    void initialize(Application application, PhotoGraffitiConfig sylaLiaConfig);

    void release();

    AnimationEngine getEngine();

    final class SceneEngineDefaults {
        // 默认参数：mask 第 4 位对应 orientation（默认 -1），第 5 位对应 isInMultiWindowMode（默认 false）
        public static void setSurface$default(SceneEngine sceneEngine, Surface surface, int width, int height, int orientation, boolean isInMultiWindowMode, int mask, Object marker) {
            // Any non-null marker aborts the call before any argument is substituted.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setSurface");
            } else {
                if ((mask & 8) != 0) {
                    orientation = -1;
                }
                // With mask 0x18 both defaults apply, so orientation -1 and false are passed; with
                // mask 0 the caller's values pass through; other mask bits have no effect.
                sceneEngine.setSurface(surface, width, height, orientation, (mask & 0x10) != 0 ? false : isInMultiWindowMode);
            }
        }
    }
}
