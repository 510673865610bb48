/*
 * Checks that CwpManager makes a NoContent CwpEngineImp from an XML scene and that it fills the
 * surface with the scenes' colours. The holder's canvas records each drawColor into the drawn
 * list. onResume before any surface is set must draw nothing. After onSurfaceCreated and a second
 * onResume, exactly two fills are expected, bg's colour and then night's.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.nocontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import com.heytap.colorfulengine.wallpaper.ColorfulEngine;
import com.heytap.colorfulengine.wallpaper.CwpManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A "NoContent" resource fills the wallpaper surface with its colour. */
@RunWith(RobolectricTestRunner.class)
public class NoContentEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each colour passed to drawColor on a canvas from the holder is added here, in order.
     */
    private final List<Integer> drawn = new ArrayList<>();

    @Test
    public void surfaceAndResumeFillTheScriptColour() throws Exception {
        File dir = folder.newFolder("nocontent");
        // Both NoContent colours are opaque ARGB values. The Animations method names an animation
        // id that the scene never declares.
        Files.write(new File(dir, "scene.xml").toPath(), ("<Wallpaper>"
                + "<NoContent id=\"bg\" color=\"#FF336699\"/>"
                + "<NoContent id=\"night\" color=\"#FF000000\"/>"
                + "<Method name=\"102\" type=\"Elements\" eleId=\"bg\"/>"
                + "<Method name=\"105\" type=\"Elements\" eleId=\"night\"/>"
                + "<Method name=\"103\" type=\"Animations\" animId=\"a\"/>"
                + "</Wallpaper>").getBytes(StandardCharsets.UTF_8));

        // The singleton manager builds the engine from the directory, render type, script name and
        // format, with no service involved.
        ColorfulEngine engine = CwpManager.getInstance()
                .createColorfulEngine(dir.getPath(), "NoContent", "scene.xml", "xml");
        assertTrue(engine instanceof CwpEngineImp);
        // No service engine is passed. The handler posts to the main looper.
        engine.init(null, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        engine.onResume();
        // With no surface yet, resuming must not draw.
        assertEquals(0, drawn.size());

        engine.onSurfaceCreated(holder);
        engine.onResume();
        // Across surface creation and resume there are exactly two fills, in this order.
        assertEquals(List.of(0xFF336699, 0xFF000000), drawn);
    }

    /**
     * Both lockCanvas forms return a recording canvas, so fills are recorded whichever form the
     * engine uses. unlockCanvasAndPost does nothing.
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
