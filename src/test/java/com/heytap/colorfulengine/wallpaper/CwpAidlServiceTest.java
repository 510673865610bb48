/*
 * Binds CwpAidlService, wraps its binder as IColorfulWallpaper and applies wallpapers through it:
 * zip packages that carry wp.config and a script, GIFs, stick packages, super wallpapers and
 * lifecycle templates described in JSON. Each apply reports one result to a Result listener, and
 * the tests then check the answered code and text, the files unpacked into device-protected
 * storage, preferences, a system setting and the state of the CwpManager singleton. CwpManager is
 * shared across all tests, so Result.await also waits for it to be enabled again, and tests that
 * change it or the MessageBus put them back. setUp maps the test's uid to CALLER before the
 * service is built.
 */
package com.heytap.colorfulengine.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.IColorfulWallpaper;
import com.heytap.colorfulengine.IStickDrawFirstFrameListener;
import com.heytap.colorfulengine.wallpaper.service.ColorfulWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.GifWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.GraffitiSuperWallpaper;

import app.bus.MessageBus;
import app.bus.MessageHandler;
import app.wallpaper.message.SurfaceEventMessage;
import app.wallpaper2.SurfaceCacheManager;
import lifecycle2.ColorfulLifecycleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CwpAidlServiceTest {
    /**
     * The package that the test's uid is mapped to; setWallpaperPath also receives it as its first
     * argument.
     */
    private static final String CALLER = "com.oplus.themestore";
    /**
     * A script with one red NoContent element and one method on it; every valid zip carries it at
     * scene/nocontent.xml.
     */
    private static final String SCRIPT = "<LiveWallpaper><NoContent id=\"bg\" color=\"#FF0000\"/>"
            + "<Method name=\"102\" type=\"ActionAnim\" eleId=\"bg\"/></LiveWallpaper>";

    private Context context;
    private ServiceController<CwpAidlService> controller;
    private IColorfulWallpaper binder;

    /** Records the one result a listener gets. */
    static class Result extends ColorfulResultListener.Stub {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * -1 tells "never called" apart from any code the service answers.
         */
        int code = -1;
        String text;

        @Override
        public void onResultCallback(int id, String result) {
            code = id;
            text = result;
            latch.countDown();
        }

        Result await() throws InterruptedException {
            // Fails with "no result" after 10 seconds rather than hanging the test.
            assertTrue("no result", latch.await(10, TimeUnit.SECONDS));
            // the task frees the service just after it answers
            for (int i = 0; i < 100 && !CwpManager.getInstance().isEnabled(); i++) {
                Thread.sleep(20);
            }
            return this;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // In-process binder calls carry the test's own uid, so mapping that uid to CALLER makes
        // every call look as if it came from that package.
        callAs(CALLER);
        controller = Robolectric.buildService(CwpAidlService.class).create();
        // onBind returns the local stub, which asInterface hands back unwrapped, so each call runs
        // on the test thread and only its result may arrive from elsewhere.
        binder = IColorfulWallpaper.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private void callAs(String pkg) {
        // Changes what the package manager reports as the package name for the test's uid.
        shadowOf(context.getPackageManager()).setNameForUid(Process.myUid(), pkg);
    }

    private Uri zip(String name, String config, boolean withScript) throws IOException {
        File file = new File(context.getCacheDir(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (config != null) {
                out.putNextEntry(new ZipEntry("wp.config"));
                out.write(config.getBytes("UTF-8"));
            }
            if (withScript) {
                out.putNextEntry(new ZipEntry("scene/nocontent.xml"));
                out.write(SCRIPT.getBytes("UTF-8"));
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Builds key=value lines: curVersion 3 is what UsingResVersion later reports, and
     * engineVersion is passed in so one case can use 99999999.
     */
    private static String config(String id, String engineVersion) {
        return "id=" + id + "\ncurVersion=3\nEnglishName=Red\nChineseName=Red\nrenderType=NoContent\n"
                + "engineVersion=" + engineVersion + "\nscriptFile=scene/nocontent.xml\nscriptFormat=xml\n";
    }

    /**
     * Applies as CALLER and blocks until the one result arrives and the manager is free.
     */
    private Result apply(String id, Uri uri, Bundle bundle) throws Exception {
        Result result = new Result();
        binder.setWallpaperPath(CALLER, uri, result, bundle);
        return result.await();
    }

    /**
     * Packages are unpacked into res_lwp/<id> under device-protected storage.
     */
    private File resDir(String id) {
        return new File(context.createDeviceProtectedStorageContext().getFilesDir(), "res_lwp/" + id);
    }

    @Test
    public void appliesZipPackageAndAnswersWithItsService() throws Exception {
        Result first = apply("red1", zip("red1", config("red1", "1"), true), null);
        assertEquals(0, first.code);
        // The answered text is the class name of the service that renders the package.
        assertEquals(CwpService.class.getName(), first.text);
        assertTrue(new File(resDir("red1"), "scene/nocontent.xml").isFile());
        SharedPreferences prefs = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("UsingResInfo", Context.MODE_PRIVATE);
        // The stored directory is compared against the canonical path.
        assertEquals(resDir("red1").getCanonicalPath(), prefs.getString("UsingResDir", null));
        assertEquals("NoContent", prefs.getString("UsingResRenderType", null));
        assertEquals("3", prefs.getString("UsingResVersion", null));
        assertEquals(CALLER, prefs.getString("ClientPackage", null));
        // The setting holds CALLER, a dash and the render type, so here it is CALLER +
        // "-NoContent".
        assertEquals(CALLER + "-NoContent",
                Settings.System.getString(context.getContentResolver(), "colorful_change_live_wallpaper"));

        // the queries read the applied package back
        assertEquals("red1", binder.getUsingResourceIdByType("nocontent"));
        assertEquals("3", binder.getUsingResourceVersionByType("nocontent"));
        // Answers the config's engineVersion "1", not its curVersion "3".
        assertEquals("1", binder.getTargetEngineVersionByType("nocontent"));
        assertEquals("15.0.0", binder.getServerEngineVersion());
        assertTrue(binder.isRenderTypeSupport("NoContent"));
        assertFalse(binder.isRenderTypeSupport("unknownwallpaper"));

        // a second package replaces the first one's folder
        assertEquals(0, apply("red2", zip("red2", config("red2", "1"), true), null).code);
        assertTrue(resDir("red2").isDirectory());
        assertFalse(resDir("red1").exists());
    }

    @Test
    public void badPackagesAnswerTheirCodes() throws Exception {
        // Each case uses its own archive: no wp.config gives 204, a config with only id and
        // curVersion gives 203, engineVersion 99999999 gives 109, no script gives 205, and a
        // missing file gives 202.
        assertEquals(204, apply("a", zip("a", null, true), null).code);
        assertEquals(203, apply("b", zip("b", "id=b\ncurVersion=1\n", true), null).code);
        assertEquals(109, apply("c", zip("c", config("c", "99999999"), true), null).code);
        assertEquals(205, apply("d", zip("d", config("d", "1"), false), null).code);
        assertEquals(202, apply("e", Uri.fromFile(new File(context.getCacheDir(), "none.zip")), null).code);
        // the service is free again after each failure
        assertTrue(CwpManager.getInstance().isEnabled());
    }

    @Test
    public void untrustedCallerIsRefusedAndDeletesNothing() throws Exception {
        // CALLER applies "keep" first, so there is a folder that the other package then tries to
        // clear.
        assertEquals(0, apply("keep", zip("keep", config("keep", "1"), true), null).code);
        callAs("com.example.other");
        // The config is valid, so the 101 answer comes from the calling package alone.
        assertEquals(101, apply("x", zip("x", config("x", "1"), true), null).code);
        // The clear is refused without any answer to check; the folder still being there shows it
        // was not deleted.
        binder.clearWallpaperResourceByType("keep", "nocontent");
        assertTrue(resDir("keep").isDirectory());

        callAs(CALLER);
        // The same call made as CALLER removes the folder.
        binder.clearWallpaperResourceByType("keep", "nocontent");
        assertFalse(resDir("keep").exists());

        // the compat service binds only below Android 10
        assertNull(Robolectric.buildService(CwpCompatAidlService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void extensionCallWithoutListenerAnswersQuietlyAndKeepsAnApplyBusy() throws Exception {
        CwpManager.getInstance().setEnabled(false); // a wallpaper is being applied
        try {
            // An empty name, an empty Bundle and a null listener; the manager must stay disabled
            // afterwards.
            binder.enableWallpaperExtension("", new Bundle(), null);
            assertFalse(CwpManager.getInstance().isEnabled());
        } finally {
            // Restores the shared singleton, so later tests find it free.
            CwpManager.getInstance().setEnabled(true);
        }
    }

    @Test
    public void appliesGifAndTellsRunningEngines() throws Exception {
        File gif = new File(context.getCacheDir(), "a.gif");
        // The content only has to come back byte for byte from the copy.
        Files.write(gif.toPath(), "GIF89a".getBytes("UTF-8"));
        boolean[] told = {false};
        // The listener is set on the shared manager and records whether a content change was
        // reported.
        CwpManager.getInstance().setContentChangeListener(() -> told[0] = true);
        Bundle bundle = new Bundle();
        // The "gif" type makes the service copy the file instead of unpacking a zip.
        bundle.putString("type", "gif");

        Result result = apply("gif", Uri.fromFile(gif), bundle);
        assertEquals(0, result.code);
        assertEquals(GifWallpaperService.class.getCanonicalName(), result.text);
        // The GIF is copied to files/gif/latest.gif, whatever the source file was called.
        assertEquals("GIF89a", new String(Files.readAllBytes(
                new File(context.getFilesDir(), "gif/latest.gif").toPath()), "UTF-8"));
        assertTrue(told[0]);
    }

    @Test
    public void gifThatCannotBeCopiedAnswersAFailureAndTellsNoEngine() throws Exception {
        boolean[] told = {false};
        CwpManager.getInstance().setContentChangeListener(() -> told[0] = true);
        Bundle bundle = new Bundle();
        bundle.putString("type", "gif");

        // The source file does not exist, so the apply answers 201 and no content change is
        // reported.
        Result result = apply("gif", Uri.fromFile(new File(context.getCacheDir(), "none.gif")), bundle);
        assertEquals(201, result.code);
        assertFalse(told[0]);
    }

    @Test
    public void stickApplyKeepsFirstFrameListenerUntilUnbind() throws Exception {
        // The listener does nothing; only its identity is checked afterwards.
        IStickDrawFirstFrameListener draw = new IStickDrawFirstFrameListener.Stub() {
            @Override
            public void onDrawFirstFrame() {
            }
        };
        Result result = new Result();
        // A stick apply with a null Bundle, passing the draw listener as an extra argument.
        binder.setStickWallpaperPath(CALLER, zip("stick1", config("stick1", "1"), true), result, null, draw);
        assertEquals(0, result.await().code);
        // get() blocks until the empty task submitted to the service's pool has run.
        controller.get().getTaskThreadPool().submit(() -> { }).get(); // the task ends just after it answers
        // The manager still holds this exact listener after the apply, and is no longer marked as
        // updating stick resources.
        assertSame(draw, CwpManager.getInstance().getDrawFirstFrameListener());
        assertFalse(CwpManager.getInstance().isUpdatingStickRes());

        // Unbinding the service clears the stored draw listener.
        controller.get().onUnbind(new Intent());
        assertNull(CwpManager.getInstance().getDrawFirstFrameListener());
    }

    @Test
    public void addSurfaceReachesTheRegisteredHandlers() throws Exception {
        List<SurfaceEventMessage> got = new ArrayList<>();
        MessageHandler<SurfaceEventMessage> handler = new MessageHandler<SurfaceEventMessage>() {
            @Override
            public void handle(SurfaceEventMessage message) {
                got.add(message);
            }
        };
        List<MessageHandler<?>> handlers = new ArrayList<>();
        handlers.add(handler);
        // Replaces the bus's handler list for SurfaceEventMessage; the finally block removes the
        // entry rather than restoring any earlier list.
        MessageBus.INSTANCE.getHandlers().put(SurfaceEventMessage.class, handlers);
        try {
            Result result = new Result();
            // Flag 2, surface name "video" and a null third argument.
            binder.addSurface(2, "video", null, result);
            assertEquals(0, result.await().code);
            assertEquals(1, got.size());
            assertEquals("video", got.get(0).getSurfaceName());
            assertEquals(2, got.get(0).getFlag());
            // The same message object the handler received is also cached under its surface name.
            assertSame(got.get(0), SurfaceCacheManager.getAllSurfaceCache().get("video"));
        } finally {
            MessageBus.INSTANCE.getHandlers().remove(SurfaceEventMessage.class);
        }
    }

    @Test
    public void appliesSuperWallpaperAndWritesThePreferencesItsReadersOpen() throws Exception {
        File lock = new File(context.getCacheDir(), "lock.png");
        Files.write(lock.toPath(), new byte[]{1, 2, 3});
        Bundle bundle = new Bundle();
        bundle.putString("type", "super_wallpaper");
        // The JSON sets the template type "graffiti", a start color and the lock wallpaper as a
        // file URI.
        bundle.putString("engineWallpaperInfo", "{\"templateType\":\"graffiti\",\"startColor\":\"#112233\","
                + "\"lockWallpaper\":\"" + Uri.fromFile(lock) + "\"}");

        // Uri.EMPTY is passed because the Bundle describes the whole wallpaper.
        Result result = apply("super", Uri.EMPTY, bundle);
        assertEquals(0, result.code);
        assertEquals(GraffitiSuperWallpaper.class.getCanonicalName(), result.text);
        // The lock image is copied into the super wallpaper resource path under the same file
        // name, and the preferences record the copy's path, not the source's.
        File copy = new File(SuperWallpaperRunnable.ResourcePathProvider.getResourcePath(context), "lock.png");
        assertTrue(copy.isFile());
        SharedPreferences prefs = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("SuperWallpaper", Context.MODE_PRIVATE);
        assertEquals("graffiti", prefs.getString("super_wallpaper_type", null));
        assertEquals(copy.getPath(), prefs.getString("lock_wallpaper", null));
        assertEquals("#112233", prefs.getString("start_color", null));
        assertTrue(CwpManager.getInstance().getSuperWallpaperResource("graffiti") != null);
    }

    @Test
    public void appliesLifecycleTemplateThroughTheLifecycleManager() throws Exception {
        Bundle bundle = new Bundle();
        // One entry with flag 1 and template type clock_frame, wrapped in a "wallpaperInfo" array.
        bundle.putString("wallpaperInfo", "{\"wallpaperInfo\":[{\"flag\":1,\"templateType\":\"clock_frame\",\"engineWallpaperInfo\":{}}]}");
        // no SystemUI keyguard style, clock style or transition service in this host
        for (String name : new String[] {"com.oplus.keyguard.KeyguardStyleService",
                "com.oplus.systemui.keyguard.clockstyle.KeyguardStyleClockService", "com.valberen.wallpaperserver.DyWallpaperService"}) {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName("com.android.systemui", name));
        }
        Result result = new Result();
        // Called directly rather than through apply, because the answer depends on main-looper
        // work that has to be idled first.
        binder.setWallpaperPath(CALLER, Uri.EMPTY, result, bundle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result.await().code);
        assertEquals(ColorfulWallpaperService.class.getCanonicalName(), result.text);
        assertTrue(ColorfulLifecycleManager.INSTANCE.isOwnerRegistered("clock_frame"));
        // clock_frame is the only template type the lifecycle manager lists.
        assertEquals(Collections.singletonList("clock_frame"), ColorfulLifecycleManager.INSTANCE.loadTemplateTypes());
    }
}
