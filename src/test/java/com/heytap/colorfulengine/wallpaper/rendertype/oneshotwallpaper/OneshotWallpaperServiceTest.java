/*
 * Checks that OneshotWallpaperService creates a CwpService.WallpaperEngine whose colourful engine
 * is the oneshot CwpEngineImp. The applied resource is read from its own "UsingResOneshotInfo"
 * preferences, where only an empty directory is given, and the engine is destroyed at the end.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.oneshotwallpaper;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.services.OneshotWallpaperService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.common.AppUtils;

/** The oneshot service builds the oneshot engine for the applied oneshot resource. */
@RunWith(RobolectricTestRunner.class)
public class OneshotWallpaperServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serviceCreatesTheOneshotEngine() throws Exception {
        File dir = folder.newFolder("oneshot");
        Context context = RuntimeEnvironment.getApplication();
        // The oneshot service reads its own preference file. The script file and format are empty
        // because the directory holds no script.
        AppUtils.getSharedPreferences(context, "UsingResOneshotInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "oneshotwallpaper")
                .putString("UsingResScriptFile", "")
                .putString("UsingResScriptFormat", "")
                .commit();

        // create() runs onCreate before the engine is requested.
        OneshotWallpaperService service = Robolectric.buildService(OneshotWallpaperService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        engine.onDestroy();
    }
}
