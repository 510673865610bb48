package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.services.UnifiedWallpaperService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import app.common.AppUtils;

/** The unified service builds the unified engine; it asks the outside UI engine to load the resource and handles its failure. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedWallpaperServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uiEngineLoadFailureReachesTheEngine() throws Exception {
        File dir = folder.newFolder("unified");
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.getSharedPreferences(context, "UsingResUIEngineInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "unifiedwallpaper")
                .putString("UsingResScriptFile", "")
                .putString("UsingResScriptFormat", "")
                .commit();
        PackageInfo uiEngine = new PackageInfo();
        uiEngine.packageName = "com.oplus.uiengine";
        shadowOf(context.getPackageManager()).installPackage(uiEngine);
        // No SystemUI here: its signal and keyguard-style services can't be bound, as on a phone without them.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.android.systemui", "com.oplus.keyguard.KeyguardStyleService"));

        UnifiedWallpaperService service = Robolectric.buildService(UnifiedWallpaperService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 1080, 2400);
        // The stand-in UI engine answers 10003 on its own executor; the engine then restores the wallpaper 300 ms
        // later (WallpaperManager itself can't start on Robolectric's SDK 35, so the test stops at the schedule).
        long deadline = System.currentTimeMillis() + 30_000;
        while (!(logged("onLoadUIEngineError code:10003") && nextTaskTime() == SystemClock.uptimeMillis() + 300)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logged("onLoadUIEngineError code:10003"));
        assertEquals(SystemClock.uptimeMillis() + 300, nextTaskTime());
        engine.onDestroy();
    }

    private static long nextTaskTime() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(message));
    }
}
