/*
 * Checks under Robolectric that the interactive-video engine (CwpEngineImp) is built from an
 * applied XML scene and that its video controller starts and resumes at the scene's lock-end
 * point. The first test goes through CwpService: it writes the video and scene to a temporary
 * folder, records them in the "UsingResInfo" preferences, and then reads the engine's private
 * ParamsBean and controller by reflection. The second test builds the engine directly on a plain
 * WallpaperService.Engine and checks that the player is attached again after its surface is
 * destroyed and recreated. The field helper reads private state in both tests, and prepareSurface
 * fixes the order of surface callbacks.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.rendertype.video.VideoGLSurfaceView;
import com.heytap.colorfulengine.wallpaper.rendertype.video.VideoRenderer;
import com.oplus.tblplayer.IMediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.common.AppUtils;
import app.common.SurfaceVideoPlayerAider;

/** CwpService builds the keyguard-driven video engine from the applied scene, and the engine its video controller. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveVideoEngineTest {
    /**
     * JUnit gives each test a fresh root that is deleted afterwards, so both tests can call
     * newFolder("video") without a clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void engineParsesTheSceneAndBuildsItsController() throws Exception {
        File dir = folder.newFolder("video");
        // The video file only has to exist at the scene's path. Its 16 zero bytes are never
        // decoded, because ShadowMediaPlayer's MediaInfo supplies the duration.
        Files.write(new File(dir, "unlock.mp4").toPath(), new byte[16]);
        // The video element v marks the end of its lock part at 1000 ms and does not loop. Method
        // "600" runs the play animation, which replays v.
        Files.write(new File(dir, "scene.xml").toPath(), ("<Wallpaper>"
                + "<InteractiveVideo id=\"v\" path=\"unlock.mp4\" endOfLock=\"1000\" looping=\"false\"/>"
                + "<Method name=\"600\" type=\"Animations\" animId=\"play\"/>"
                + "<ActionAnim id=\"play\" elementId=\"v\" action=\"rePlay\"/>"
                + "</Wallpaper>").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // These four keys name the resource directory, render type, script file and script format
        // that the service is expected to build from. commit() writes synchronously, so the values
        // are present before the service is created.
        AppUtils.getSharedPreferences(context, "UsingResInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "InteractiveVideo")
                .putString("UsingResScriptFile", "scene.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();
        // No SystemUI here: its keyguard signal service can't be bound, as on a phone without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));

        // create() runs the service's onCreate before onCreateEngine is called.
        CwpService service = Robolectric.buildService(CwpService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        CwpEngineImp videoEngine = (CwpEngineImp) engine.getColorfulEngine();
        // mParamsBean is private, so it is read by reflection. The assertion expects the element's
        // relative path to be resolved against the resource directory.
        Field beanField = CwpEngineImp.class.getDeclaredField("mParamsBean");
        beanField.setAccessible(true);
        ParamsBean bean = (ParamsBean) beanField.get(videoEngine);
        assertEquals(new File(dir, "unlock.mp4").getPath(),
                ((ParamsBean.InteractiveVideo) bean.getMElements().get("v")).getMPath());

        // The controller is built on the service's media thread for the video that exists.
        Field controllerField = CwpEngineImp.class.getDeclaredField("mVideoController");
        controllerField.setAccessible(true);
        // The controller is made on another thread, so the test polls with wall-clock sleeps for
        // up to 30 s instead of idling a looper. The assertion then fails clearly if it never
        // appears.
        long deadline = System.currentTimeMillis() + 30_000;
        while (controllerField.get(videoEngine) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNotNull(controllerField.get(videoEngine));
        engine.onSurfaceCreated(engine.getSurfaceHolder());

        // Prepared while unlocked, and unlocked again after a lock, the video goes on from the end of the lock part.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The GL renderer's onSurfaceCreated is driven by hand with no GL10 or EGLConfig, so the
        // engine's render surface is ready for the player.
        VideoGLSurfaceView view = (VideoGLSurfaceView) field(videoEngine, CwpEngineImp.class, "surfaceView");
        ((VideoRenderer) field(view, VideoGLSurfaceView.class, "renderer")).onSurfaceCreated(null, null);
        // Idling the media thread's looper runs its queued work, such as preparing and seeking,
        // before the position is read.
        Looper media = ((Handler) field(videoEngine, CwpEngineImp.class, "mMediaHandler")).getLooper();
        shadowOf(media).idle();
        Object player = ((CwpEngineImp.BaseVideoController) controllerField.get(videoEngine)).getPlayer();
        // The player field is declared on SurfaceVideoPlayerAider, so the lookup goes through that
        // class and not through the runtime class of the controller's player.
        IMediaPlayer mediaPlayer = (IMediaPlayer) field(player, SurfaceVideoPlayerAider.class, "player");
        // A video prepared while unlocked is expected to sit at endOfLock, 1000 ms, rather than at
        // 0.
        assertEquals(1000, mediaPlayer.getCurrentPosition());
        // Locking and then unlocking normally must leave the video at the end of the lock part.
        // The second assertion expects 1000 again once the media looper has run.
        videoEngine.onLock();
        videoEngine.onNormalUnLock();
        shadowOf(media).idle();
        assertEquals(1000, mediaPlayer.getCurrentPosition());
        // A visibility flip and destroy at the end must complete without throwing.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    @Test
    public void videoIsAttachedAgainToASurfaceMadeAfterTheOldOneWasDestroyed() throws Exception {
        File dir = folder.newFolder("video");
        Files.write(new File(dir, "unlock.mp4").toPath(), new byte[16]);
        Files.write(new File(dir, "scene.xml").toPath(), "<Wallpaper><InteractiveVideo id=\"v\" path=\"unlock.mp4\"/></Wallpaper>"
                .getBytes(StandardCharsets.UTF_8));
        // The SystemUI keyguard signal service is again made unbindable, as in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));
        // The 3000 ms duration is set before any player is made, as in the first test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        CwpService service = Robolectric.buildService(CwpService.class).create().get();
        // A plain Engine from the service supplies a surface holder without CwpService choosing
        // the engine type.
        WallpaperService.Engine engine = service.new Engine();
        CwpEngineImp videoEngine = new CwpEngineImp(new ParamsBean(dir.getPath(), "scene.xml", "xml"));
        // The engine posts to the main looper through this handler, so idling that looper runs its
        // work.
        videoEngine.init(engine, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

        prepareSurface(videoEngine, engine.getSurfaceHolder());
        // The surface is destroyed between the two preparations. Idling lets posted teardown run
        // before a new surface is made, so the reattachment is checked after a full teardown.
        videoEngine.onSurfaceDestroyed(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();
        prepareSurface(videoEngine, engine.getSurfaceHolder());
        Object controller = field(videoEngine, CwpEngineImp.class, "mVideoController");
        assertNotNull(controller);
        // The controller must survive the surface loss, and its player must be attached to the new
        // surface.
        assertTrue(((CwpEngineImp.BaseVideoController) controller).getPlayer().isSurfaceAttached());
    }

    /**
     * onSurfaceCreated has to run first because it makes the surfaceView whose renderer is read
     * next. The final idle lets work posted by the renderer run.
     */
    private static void prepareSurface(CwpEngineImp videoEngine, SurfaceHolder holder) throws Exception {
        videoEngine.onSurfaceCreated(holder);
        VideoGLSurfaceView view = (VideoGLSurfaceView) field(videoEngine, CwpEngineImp.class, "surfaceView");
        ((VideoRenderer) field(view, VideoGLSurfaceView.class, "renderer")).onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField only finds fields declared on the given class, so callers pass the
     * declaring class, which may differ from the owner's runtime class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
