/*
 * Tests write a GIF to files/gif/latest.gif, start GifWallpaperService and read the engine's
 * private drawable field to see what it decoded. awaitDrawable polls that field, idling the main
 * looper between tries, until it holds a drawable other than the one passed in, which is how each
 * test sees a reload after CwpManager.notifyContentChanged. The second test also creates a preview
 * engine and destroys it before the change, checking that the live engine still reloads.
 * startService prepares the file and the shadow settings both tests need.
 */
package com.heytap.colorfulengine.wallpaper.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.graphics.drawable.AnimatedImageDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.heytap.colorfulengine.wallpaper.CwpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifWallpaperServiceTest {

    /** A 2x2 GIF of two frames (red, then blue) that loops. */
    private static final byte[] TWO_FRAME_GIF = {71, 73, 70, 56, 57, 97, 2, 0, 2, 0, -127, 0, 0, -1, 0, 0, 0, 0, -1, 0,
            0, 0, 0, 0, 0, 33, -1, 11, 78, 69, 84, 83, 67, 65, 80, 69, 50, 46, 48, 3, 1, 0, 0, 0, 33, -7, 4, 0, 10, 0, 0,
            0, 44, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 4, 4, 65, 16, 5, 0, 33, -7, 4, 0, 10, 0, 0, 0, 44, 0, 0, 0, 0, 2, 0, 2, 0,
            0, 2, 4, 12, -61, 48, 5, 0, 59};

    @Test
    public void playsTheAppliedGifAndReloadsWhenANewOneIsApplied() throws Exception {
        GifWallpaperService service = startService();
        WallpaperService.Engine engine = service.onCreateEngine();
        // onCreate is given a null holder; the surface is supplied afterwards through
        // onSurfaceCreated.
        engine.onCreate(null);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // With null as the previous drawable, the first decoded drawable is accepted.
        AnimatedImageDrawable first = awaitDrawable(engine, null);
        // Width 2 matches the file, and the repeat count shows that looping is kept.
        assertEquals(2, first.getIntrinsicWidth());
        assertEquals(AnimatedImageDrawable.REPEAT_INFINITE, first.getRepeatCount());

        // Notifying a content change makes the engine decode again; assertNotSame compares
        // identity, so a new instance is required.
        CwpManager.getInstance().notifyContentChanged();
        assertNotSame(first, awaitDrawable(engine, first));
    }

    @Test
    public void liveEngineStillReloadsAfterAPreviewEngineIsDestroyed() throws Exception {
        GifWallpaperService service = startService();
        WallpaperService.Engine live = service.onCreateEngine();
        live.onCreate(null);
        live.onSurfaceCreated(live.getSurfaceHolder());
        AnimatedImageDrawable first = awaitDrawable(live, null);

        // The preview engine gets onCreate but no surface.
        WallpaperService.Engine preview = service.onCreateEngine();
        preview.onCreate(null);
        live.onVisibilityChanged(true);
        // Hidden again so its animation does not keep the main looper busy.
        live.onVisibilityChanged(false);
        // Destroying the preview engine before the change must leave the live engine's reload in
        // place.
        preview.onDestroy();

        CwpManager.getInstance().notifyContentChanged();
        assertNotSame(first, awaitDrawable(live, first));
    }

    private static GifWallpaperService startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file goes to gif/latest.gif under the files dir; mkdirs creates the gif folder
        // first.
        File gif = new File(app.getFilesDir(), "gif/latest.gif");
        gif.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(TWO_FRAME_GIF);
        }

        // No SystemUI wallpaper proxy here to bind to.
        org.robolectric.Shadows.shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(
                "com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));
        // As on a device, unbinding does not report a disconnect.
        org.robolectric.Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // FileProvider caches each authority's roots statically, and each test has its own files dir.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
        // setupService creates the service through its normal lifecycle.
        GifWallpaperService service = Robolectric.setupService(GifWallpaperService.class);
        return service;
    }

    private static AnimatedImageDrawable awaitDrawable(WallpaperService.Engine engine, Object previous) throws Exception {
        // The field is looked up on GifEngine, so the engine passed in has to be a GifEngine.
        Field field = GifWallpaperService.GifEngine.class.getDeclaredField("drawable");
        field.setAccessible(true);
        // Up to 100 tries at 50 ms, about 5 seconds, each followed by an idle of the main looper.
        for (int i = 0; i < 100; i++) {
            Object drawable = field.get(engine);
            // A drawable counts only when it is not null and is a different instance from
            // previous.
            if (drawable != null && drawable != previous) {
                return (AnimatedImageDrawable) drawable;
            }
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // assertNotNull with null always fails, with a message naming the file that was not
        // decoded; the return after it is never reached.
        assertNotNull("the engine decoded files/gif/latest.gif", null);
        return null;
    }
}
