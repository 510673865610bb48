/*
 * Checks that CwpService builds its wallpaper engine from the resource recorded in the
 * "UsingResInfo" preferences and replaces it when that record changes. resource writes a scene.xml
 * package into a temporary folder, and apply records it. The service is then created, and its
 * engine holds a CwpEngineImp. Creating a surface on the fake holder makes the engine draw, and
 * every drawColor call lands in drawn. A second package is then applied and CwpManager is told the
 * resource changed; after the main looper runs, the engine holds a different CwpEngineImp.
 */
package com.heytap.colorfulengine.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.heytap.colorfulengine.wallpaper.rendertype.nocontent.CwpEngineImp;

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
import java.util.ArrayList;
import java.util.List;

import app.common.AppUtils;

/** The system binds CwpService; its engine renders the applied resource and swaps it for a new one. */
@RunWith(RobolectricTestRunner.class)
public class CwpServiceTest {
    /**
     * Each test gets fresh folders that are deleted afterwards. newFolder fails if the name is
     * already taken, so every resource call needs its own name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Colours passed to drawColor on any canvas from holder, in call order; the test expects
     * exactly the one scene colour after the surface is created.
     */
    private final List<Integer> drawn = new ArrayList<>();

    /**
     * Returns a new directory holding a UTF-8 scene.xml: a Wallpaper root with a NoContent element
     * bg of colour #FF336699, followed by the caller's Method markup. For name "first" the file is
     * folder/first/scene.xml.
     */
    private File resource(String name, String methods) throws Exception {
        File dir = folder.newFolder(name);
        Files.write(new File(dir, "scene.xml").toPath(), ("<Wallpaper>"
                + "<NoContent id=\"bg\" color=\"#FF336699\"/>" + methods
                + "</Wallpaper>").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** The used-resource record that applying a package writes for the CwpService family. */
    private static void apply(File dir) {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the directory, render type, script file name and format under fixed keys. commit
        // returns only after the write, so the record is in place before the service is created or
        // the change notice is sent.
        AppUtils.getSharedPreferences(context, "UsingResInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "NoContent")
                .putString("UsingResScriptFile", "scene.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();
    }

    @Test
    public void engineRendersTheAppliedResourceAndIsSwapped() throws Exception {
        apply(resource("first", "<Method name=\"102\" type=\"Elements\" eleId=\"bg\"/>"));
        CwpService service = Robolectric.buildService(CwpService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        ColorfulEngine first = engine.getColorfulEngine();
        assertTrue(first instanceof CwpEngineImp);

        // The colour list is checked right after this call with no looper idle in between, so the
        // draw happens within onSurfaceCreated.
        engine.onSurfaceCreated(holder);
        assertEquals(List.of(0xFF336699), drawn);

        apply(resource("second", "<Method name=\"105\" type=\"Elements\" eleId=\"bg\"/>"));
        CwpManager.getInstance().notifyResourceChanged("com.oplus.themestore", "interactivewallpaper", false, 0);
        // Drains the main looper so any work the change notice queued there has run before the
        // engine is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        // The replacement is a new object, not the first engine reloaded.
        assertNotSame(first, engine.getColorfulEngine());
        engine.onDestroy();
    }

    /**
     * Minimal SurfaceHolder: each lockCanvas returns a fresh Canvas that only records drawColor
     * into drawn. The dirty-rect variant ignores its rectangle, posting does nothing, getSurface
     * is null and the frame is an empty Rect.
     */
    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override public Canvas lockCanvas() {
            return new Canvas() {
                @Override public void drawColor(int color) {
                    drawn.add(color);
                }
            };
        }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
        @Override public Rect getSurfaceFrame() { return new Rect(); }
    };
}
