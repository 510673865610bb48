package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.services.StickWallpaperService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.common.AppUtils;

/** The stick service builds the stick engine for the applied sticker; its script picks the WebP element. */
@RunWith(RobolectricTestRunner.class)
public class StickWallpaperServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serviceCreatesTheStickEngineAndItsElement() throws Exception {
        File dir = folder.newFolder("stick");
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen frameRate=\"30\" version=\"1\">"
                + "<Var name=\"finalVideo\" type=\"string\" expression=\"'sticker.webp'\"/>"
                + "</Lockscreen>").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.getSharedPreferences(context, "UsingResStickInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "stickwallpaper")
                .putString("UsingResScriptFile", "manifest.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();

        StickWallpaperService service = Robolectric.buildService(StickWallpaperService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        assertFalse(engine.getColorfulEngine().isDrawnByGL());

        Uri miniLauncher = Settings.Secure.getUriFor("open_or_exit_mini_launcher");
        engine.onCreate(engine.getSurfaceHolder());
        assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(miniLauncher).size());
        engine.onDestroy();
        assertEquals(0, shadowOf(context.getContentResolver()).getContentObservers(miniLauncher).size());
    }
}
