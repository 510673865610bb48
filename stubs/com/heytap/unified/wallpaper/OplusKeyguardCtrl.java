// Stand-in for the maker's keyguard UI-engine controller (OplusKeyguardCtrl): the outside UI engine
// (package com.oplus.uiengine) that draws unified and oneshot wallpapers is not rebuilt. It is
// "supported" only when that package is installed, and loading always fails since nothing here renders.
package com.heytap.unified.wallpaper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.Executor;

public class OplusKeyguardCtrl {
    public static final String UI_ENGINE_PACKAGE = "com.oplus.uiengine";

    public interface IKeyguardCallback {
        void onLoadFailed(int code, String errorMsg);

        void onLoadView(View view);
    }

    private boolean enabled = true;
    private boolean started;

    public boolean isUiEngineSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo(UI_ENGINE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loadUiEngine(Context context, Bundle params, Executor executor, IKeyguardCallback callback) {
        executor.execute(() -> callback.onLoadFailed(10003, "no ui engine renders here"));
    }

    public void start() {
        started = enabled;
    }

    public void stop() {
        started = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            started = false;
        }
    }

    public void handleKeyguardEvent(int event) {
    }

    public void handlePowerDisplayEvent(int event) {
    }

    public void updateUiState(int type, int state, boolean reserve) {
    }

    public void updateSize(int width, int height) {
    }

    public void requestUiDeBurnin(int x, int y, int imageSize) {
    }
}
