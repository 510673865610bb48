/*
 * Exercises the render_design extension commands sent through
 * IColorfulWallpaper.enableWallpaperExtension, and what reaches the host's content provider.
 * HostProvider, mounted at the host authority, records the method names it is called with, and
 * send waits on a Result latch for the single answer. The first test binds CwpAidlService and
 * applies role 7 from a zip with set_wallpaper. It then compares the status query before and after
 * a RenderDesignWallpaperService engine is created, and checks that a data command reaches the
 * provider. Last, it waits for the scene's WallpaperReceiver before sending power broadcasts. The
 * second test drives RenderDesignManager directly and checks that a destroyed engine no longer
 * forwards data commands.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.wallpaper.WallpaperService;

import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.IColorfulWallpaper;
import com.heytap.colorfulengine.wallpaper.CwpAidlService;
import com.heytap.colorfulengine.wallpaper.services.RenderDesignWallpaperService;
import com.wx.desktop.renderdesignconfig.WallpaperReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.battery.BatteryHelper;
import app.wallpaper3.RenderDesignManager;

/**
 * The render-design commands of enableWallpaperExtension: set_wallpaper applies a role and answers with its service;
 * the status query and a data command answer whether the render-design engine runs, which gets the data; the
 * role's scene hears the phone's power events (WallpaperReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class RenderDesignCommandTest {

    /** The host app's provider: keeps the methods it is called with. */
    public static class HostProvider extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and both tests, and keeps method
         * names in call order. The second test clears it first, while the first only checks that a
         * name is present.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Answers every method with an empty Bundle and ignores arg and extras.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            calls.add(method);
            return new Bundle();
        }

        /**
         * Returning true marks the provider as loaded; the data operations are unused and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The one result a listener gets. */
    static class Result extends ColorfulResultListener.Stub {
        /**
         * With a count of 1, the first callback opens the latch; a later one would overwrite code
         * and text without waking anyone. code stays -1 until a callback arrives.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        int code = -1;
        String text;

        @Override
        public void onResultCallback(int id, String result) {
            code = id;
            text = result;
            latch.countDown();
        }
    }

    /**
     * Sends one command under the render_design extension with a fresh Result and blocks for at
     * most 30 seconds; a missing answer fails the test with "no result". Reading code and text
     * after await is sound even when the callback runs on another thread, since countDown
     * happens-before the return of await.
     */
    private static Result send(IColorfulWallpaper binder, Bundle command) throws Exception {
        Result result = new Result();
        binder.enableWallpaperExtension("render_design", command, result);
        assertTrue("no result", result.latch.await(30, TimeUnit.SECONDS));
        return result;
    }

    /**
     * A Bundle holding only the command name; callers add the command's own keys.
     */
    private static Bundle command(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("command", name);
        return bundle;
    }

    /**
     * Looks through every receiver that Robolectric has registered on the application, and is true
     * once any of them is a WallpaperReceiver.
     */
    private static boolean sceneReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof WallpaperReceiver);
    }

    @Test
    public void commandsApplyTheRoleAndReachItsEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mounts HostProvider under that authority, so provider calls to it land in calls.
        Robolectric.setupContentProvider(HostProvider.class, "com.wx.ipspace.theme.provider");
        // Maps this process's uid to that package name, so a package lookup on the caller's uid
        // yields it.
        shadowOf(context.getPackageManager()).setNameForUid(Process.myUid(), "com.oplus.themestore");
        // onBind receives an empty Intent. asInterface on a binder from the same process returns
        // the local stub, so commands are direct calls rather than parcelled transactions.
        IColorfulWallpaper binder = IColorfulWallpaper.Stub.asInterface(
                Robolectric.buildService(CwpAidlService.class).create().get().onBind(new Intent()));
        File zip = new File(context.getCacheDir(), "role.zip");
        // The zip holds wallpaper/wallpaper.json, whose IniScene data names scene 1 for role 7.
        // try-with-resources closes the stream, finishing the archive before set_wallpaper reads
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("wallpaper/wallpaper.json"));
            out.write(("{\"IniScene\":{\"key\":[\"1\"],\"data\":[{\"sceneID\":1,\"roleID\":7,"
                    + "\"sceneType\":1,\"weight\":1,\"isDefault\":1}]}}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // role_id 7 matches roleID in the JSON and is also the directory name checked below; res1,
        // resK and resV are sent with the rest of the command.
        Bundle apply = command("set_wallpaper");
        apply.putInt("role_id", 7);
        apply.putInt("res1", 1);
        apply.putString("resK", "k");
        apply.putString("resV", "v");
        apply.putString("zip_uri", Uri.fromFile(zip).toString());
        Result applied = send(binder, apply);
        assertEquals(0, applied.code);
        assertEquals(RenderDesignWallpaperService.class.getName(), applied.text);
        // The archive is unpacked under cacheDir/7, the role id, keeping its entry path, so the
        // JSON ends up at cacheDir/7/wallpaper/wallpaper.json.
        assertTrue(new File(context.getCacheDir(), "7/wallpaper/wallpaper.json").isFile());
        // No RenderDesignWallpaperService engine exists yet, and the status query answers 1003;
        // after one is created it answers 0.
        assertEquals(1003, send(binder, command("query_render_design_status")).code);

        WallpaperService.Engine engine =
                Robolectric.buildService(RenderDesignWallpaperService.class).create().get().onCreateEngine();
        // onCreate is called by hand with the engine's own holder, and the idle drains what it
        // posted before the status query.
        engine.onCreate(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, send(binder, command("query_render_design_status")).code);
        Bundle data = command("data_transparent");
        data.putString("eventFlag", "send_msg_to_bi_zhi");
        data.putString("params", "1");
        Result sent = send(binder, data);
        // The answer text is the command name followed by two true fields, separated by
        // semicolons.
        assertEquals("data_transparent;true;true", sent.text);
        // Drains the main looper so a provider call posted there has run before calls is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostProvider.calls.contains("method_show_big_action_result"));

        // Once the role's scene is built, its receiver turns the phone's power events into the charging state.
        long deadline = System.currentTimeMillis() + 30_000;
        // The scene is built later, so this loops until a WallpaperReceiver is registered or 30
        // seconds pass, sleeping 50 ms and draining the main looper each round. The assertion
        // after the loop fails on timeout.
        while (!sceneReceiverRegistered() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sceneReceiverRegistered());
        // Each broadcast is followed by an idle so the registered receiver runs before
        // BatteryHelper.charging is read.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BatteryHelper.charging);
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BatteryHelper.charging);
        engine.onDestroy();
    }

    /** An engine swapped out for new content no longer answers the data commands. */
    @Test
    public void engineSwappedOutNoLongerGetsDataCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(HostProvider.class, "com.wx.ipspace.theme.provider");
        // calls is static and may still hold names from the other test, and the event bus is
        // cleared so no earlier engine can answer; both must be empty before this engine is made.
        HostProvider.calls.clear();
        RenderDesignManager.INSTANCE.getEventBus().clear();
        Bundle bundle = new Bundle();
        bundle.putInt("role_id", 7);
        bundle.putString("eventFlag", "send_msg_to_bi_zhi");
        bundle.putString("params", "1");
        // handleCommand receives only a command name and context, so role_id and the data fields
        // go into the cached bundle first, serving both commands below.
        RenderDesignManager.INSTANCE.setCachedBundle(bundle);
        RenderDesignManager.INSTANCE.handleCommand("set_wallpaper", context);
        WallpaperService.Engine wallpaperEngine =
                Robolectric.buildService(RenderDesignWallpaperService.class).create().get().onCreateEngine();
        // The engine is built by hand and initialised with the service's engine, the context and a
        // main-looper Handler. It is then created and destroyed with an empty callback before any
        // data arrives.
        CwpEngineRenderDesign engine = new CwpEngineRenderDesign();
        engine.init(wallpaperEngine, context, new Handler(Looper.getMainLooper()));
        engine.onCreate();
        engine.onDestroy(wallpaperEngine, () -> { });
        // The data command comes only after the destroy. Idling then runs anything it posted, so
        // an absent provider call means the destroyed engine did not forward it.
        RenderDesignManager.INSTANCE.handleCommand("data_transparent", context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HostProvider.calls.contains("method_show_big_action_result"));
    }
}
