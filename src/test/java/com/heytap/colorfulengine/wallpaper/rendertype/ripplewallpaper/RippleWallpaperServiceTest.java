/*
 * Checks the ripple engine in two ways. Through RippleWallpaperService, reading the
 * "UsingResRippleInfo" preferences, it must yield a CwpEngineImp that exposes a GL surface view.
 * Through a ParamsBean built directly on a one-variable manifest, a script reading #month must
 * have the current month as soon as initData returns.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService;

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

/** The ripple service builds the ripple engine, drawn by GL, for the applied ripple resource. */
@RunWith(RobolectricTestRunner.class)
public class RippleWallpaperServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serviceCreatesTheRippleEngine() throws Exception {
        File dir = folder.newFolder("ripple");
        // The manifest declares only ripple_speed, which is enough for the engine to be built.
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen version=\"1\">"
                + "<Var name=\"ripple_speed\" expression=\"60\"/>"
                + "</Lockscreen>").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // The ripple service reads its own preference file, separate from CwpService's.
        AppUtils.getSharedPreferences(context, "UsingResRippleInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "ripplewallpaper")
                .putString("UsingResScriptFile", "manifest.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();

        RippleWallpaperService service = Robolectric.buildService(RippleWallpaperService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        // A non-null GL surface view shows that the engine is drawn by GL.
        assertNotNull(engine.getGlSurfaceView());
        engine.onDestroy();
    }

    /** A script reading the month gets it at once, January (month 0, the test clock's) too. */
    @Test
    public void scriptGetsTheMonthAtOnce() throws Exception {
        File dir = folder.newFolder("month");
        Files.write(new File(dir, "manifest.xml").toPath(), ("<Lockscreen version=\"1\">"
                + "<Var name=\"m\" expression=\"#month\"/></Lockscreen>").getBytes(StandardCharsets.UTF_8));
        // The bean is built and initialised without any service or surface.
        ParamsBean bean = new ParamsBean(dir.getPath(), "manifest.xml", "xml");
        bean.initData(RuntimeEnvironment.getApplication());
        Time now = new Time();
        now.setToNow();
        // Time.month counts from 0, so January is "0". The check is made straight after initData,
        // with no looper idling, which proves the value is set at once.
        assertEquals(String.valueOf(now.month), bean.getVariableManager().getValue("month"));
        bean.onDestroy();
    }
}
