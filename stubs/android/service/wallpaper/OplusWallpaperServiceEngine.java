// Stand-in for the maker's hidden framework class (android.service.wallpaper.OplusWallpaperServiceEngine):
// this framework has no such extension, so each member throws and callers take their reflection fallback.
package android.service.wallpaper;

import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceControl;

public class OplusWallpaperServiceEngine {
    private final WallpaperService.Engine engine;

    public OplusWallpaperServiceEngine(WallpaperService.Engine engine) {
        this.engine = engine;
    }

    public SurfaceControl getBbqSurfaceControl() {
        throw new UnsupportedOperationException("no Oplus wallpaper engine extension for " + engine);
    }

    public Display getDisplay() {
        throw new UnsupportedOperationException("no Oplus wallpaper engine extension for " + engine);
    }

    public IBinder getInputToken() {
        throw new UnsupportedOperationException("no Oplus wallpaper engine extension for " + engine);
    }
}
