/*
 * Checks that CwpService builds the normal-video CwpEngineImp from an XML scene in the
 * "UsingResInfo" preferences. The test reads the parsed ParamsBean and checks the resolved video
 * path and the animation linked to method "103". It then waits for the media player made on the
 * media thread and runs surface creation, a visibility flip and destroy.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.normalvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.heytap.colorfulengine.wallpaper.CwpService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.common.AppUtils;

/** CwpService builds the normal-video engine from the applied scene, and the engine a player for its video. */
@RunWith(RobolectricTestRunner.class)
public class NormalVideoEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void engineParsesTheSceneAndBuildsItsPlayer() throws Exception {
        File dir = folder.newFolder("video");
        // The video only has to exist at the scene's path, and its 16 zero bytes are never
        // inspected by the test.
        Files.write(new File(dir, "loop.mp4").toPath(), new byte[16]);
        // Method "103" runs the play animation, which replays element v.
        Files.write(new File(dir, "scene.xml").toPath(), ("<Wallpaper>"
                + "<NormalVideo id=\"v\" path=\"loop.mp4\"/>"
                + "<Method name=\"103\" type=\"Animations\" animId=\"play\"/>"
                + "<ActionAnim id=\"play\" elementId=\"v\" action=\"rePlay\"/>"
                + "</Wallpaper>").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the service finds the resource directory, render type,
        // script and format when it is created.
        AppUtils.getSharedPreferences(context, "UsingResInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "NormalVideo")
                .putString("UsingResScriptFile", "scene.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();

        CwpService service = Robolectric.buildService(CwpService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        CwpEngineImp videoEngine = (CwpEngineImp) engine.getColorfulEngine();
        Field beanField = CwpEngineImp.class.getDeclaredField("mParamsBean");
        beanField.setAccessible(true);
        ParamsBean bean = (ParamsBean) beanField.get(videoEngine);
        // The element's relative path is expected to be resolved against the resource directory.
        assertEquals(new File(dir, "loop.mp4").getPath(), ((ParamsBean.NormalVideoInfo) bean.mElements.get("v")).path);
        // mMethods is keyed by the method's name attribute, and the entry keeps the linked
        // animation id.
        assertEquals("play", ((ParamsBean.MethodInfo) bean.mMethods.get("103")).animId);

        // The player is built on the service's media thread for the video that exists.
        Field playerField = CwpEngineImp.class.getDeclaredField("mMediaPlayer");
        playerField.setAccessible(true);
        // The player is made on another thread, so the test polls for up to 30 s of wall-clock
        // time before asserting.
        long deadline = System.currentTimeMillis() + 30_000;
        while (playerField.get(videoEngine) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNotNull(playerField.get(videoEngine));
        // These lifecycle calls after the player exists must complete without throwing.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }
}
