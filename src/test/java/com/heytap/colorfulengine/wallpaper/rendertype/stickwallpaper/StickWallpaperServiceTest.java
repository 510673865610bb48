/*
 * Checks the stick wallpaper with native graphics enabled, so animated WebP stickers decode for
 * real. Through StickWallpaperService and its "UsingResStickInfo" preferences, the engine must be
 * a non-GL CwpEngineImp whose settings observer lives from onCreate until onDestroy. A WebP copied
 * from the test resources must play one loop, which the test observes as a script variable rising
 * from 0 to 1. String variables must keep a quoted plus as text and join a literal with substr.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.common.AppUtils;

/** The stick service builds the stick engine for the applied sticker; its script picks the WebP element. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickWallpaperServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serviceCreatesTheStickEngineAndItsElement() throws Exception {
        File dir = folder.newFolder("stick");
        // The finalVideo string variable names the sticker file that the script picks.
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
        // The stick engine draws without GL, unlike the ripple engine.
        assertFalse(engine.getColorfulEngine().isDrawnByGL());

        Uri miniLauncher = Settings.Secure.getUriFor("open_or_exit_mini_launcher");
        engine.onCreate(engine.getSurfaceHolder());
        // onCreate registers exactly one observer on this secure setting, and onDestroy must
        // remove it.
        assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(miniLauncher).size());
        engine.onDestroy();
        assertEquals(0, shadowOf(context.getContentResolver()).getContentObservers(miniLauncher).size());
    }

    /** An animated WebP sticker is decoded into its frames, plays one loop and tells its script it ended. */
    @Test
    public void webpStickerPlaysItsLoopAndTellsTheScript() throws Exception {
        File dir = folder.newFolder("webp");
        // The WebP is loaded from the classpath next to this test class, since a relative resource
        // name resolves against the class's package.
        try (InputStream in = getClass().getResourceAsStream("sticker.webp")) {
            Files.copy(in, new File(dir, "sticker.webp").toPath());
        }
        // played starts at 0, and the clickResume trigger adds 1 each time it runs. The test reads
        // played reaching 1 as the sticker's end reaching the script.
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen frameRate=\"30\" version=\"1\">"
                + "<Var name=\"finalVideo\" type=\"string\" expression=\"'sticker.webp'\"/>"
                + "<Var name=\"played\" expression=\"0\"/>"
                + "<ExternalCommands><Trigger action=\"clickResume\">"
                + "<VariableCommand name=\"played\" expression=\"#played+1\"/>"
                + "</Trigger></ExternalCommands>"
                + "</Lockscreen>").getBytes(StandardCharsets.UTF_8));
        AppUtils.getSharedPreferences(RuntimeEnvironment.getApplication(), "UsingResStickInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "stickwallpaper")
                .putString("UsingResScriptFile", "manifest.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();

        // No SystemUI signal service here: its bind fails as on a phone without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));
        StickWallpaperService service = Robolectric.buildService(StickWallpaperService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        // Creation, visibility and then surface creation mirror the order a wallpaper receives
        // them, so playback can begin.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        Field beanField = CwpEngineImp.class.getDeclaredField("bean");
        beanField.setAccessible(true);
        ParamsBean bean = (ParamsBean) beanField.get(engine.getColorfulEngine());
        // Glide decodes on its own threads; the frames then advance on the main looper's clock.
        long deadline = System.currentTimeMillis() + 30_000;
        // idleFor moves the main looper's clock 50 ms so frames advance, and the sleep gives
        // Glide's threads time to decode. The loop stops at the first change or after 30 s.
        while (Float.parseFloat(bean.getVariableManager().getValue("played")) == 0
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Exactly 1 means the sticker played a single loop and ended once.
        assertEquals(1f, Float.parseFloat(bean.getVariableManager().getValue("played")), 0f);
        engine.onDestroy();
    }

    /** String variables keep a quoted text with a plus whole, and join a literal with a substr around spaced pluses. */
    @Test
    public void stringVariablesKeepQuotedPlusesAndJoinSpacedParts() throws Exception {
        File dir = folder.newFolder("text");
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen frameRate=\"30\" version=\"1\">"
                + "<Var name=\"sum\" type=\"string\" expression=\"'1 + 1'\"/>"
                + "<Var name=\"joined\" type=\"string\" expression=\"'v' + substr('xyz',0,2)\"/>"
                + "</Lockscreen>").getBytes(StandardCharsets.UTF_8));
        // The bean is initialised directly, so no service or preferences are needed.
        ParamsBean bean = new ParamsBean(dir.getPath(), "manifest.xml", "xml");
        bean.initData(RuntimeEnvironment.getApplication());
        // The plus inside the quotes stays part of the text and is not treated as a join.
        assertEquals("1 + 1", bean.getVariableManager().getValue("sum"));
        // substr('xyz',0,2) gives "xy", and the spaced plus joins it after 'v' to make "vxy".
        assertEquals("vxy", bean.getVariableManager().getValue("joined"));
    }
}
