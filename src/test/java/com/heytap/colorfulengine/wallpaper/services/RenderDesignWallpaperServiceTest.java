package com.heytap.colorfulengine.wallpaper.services;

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
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.scene.ResManager;
import app.util2.LogUtils;
import app.wallpaper3.RenderDesignManager;
import element.ElementListener;
import logging.AndroidLogger;
import logging.Logger2;

/**
 * A role applied through the render-design command starts in the render-design wallpaper service,
 * which tells the host app's provider that the role's wallpaper runs, and that it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderDesignWallpaperServiceTest {

    /** The host app's provider: keeps the bundles of method_wallpaper_running. */
    public static class HostProvider extends ContentProvider {
        static final List<Bundle> running = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("method_wallpaper_running".equals(method)) {
                running.add(extras);
            }
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void appliedRoleRunsInTheServiceAndHostIsTold() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WallpaperService.Engine engine = startAppliedRole(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, HostProvider.running.size());
        Bundle started = HostProvider.running.get(0);
        assertTrue(started.getBoolean("is_wallpaper_running"));
        assertEquals(7, started.getInt("roleId"));
        assertEquals("onCreate", started.getString("event"));

        // The role's resources load in the background; then the scene shows its base scene, whose
        // colour overlay is drawn by the scene's element renderer.
        ElementListener renderer = ElementListener.Companion.getInstance(context);
        assertBaseSceneShows(renderer);

        engine.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle stopped = HostProvider.running.get(HostProvider.running.size() - 1);
        assertEquals("onDestroy", stopped.getString("event"));
        assertEquals(false, stopped.getBoolean("is_wallpaper_running", true));
    }

    /**
     * The scene's main-thread setup reads whether the role's resources are loaded, then registers
     * a listener for the load; a load that ends between the two still shows the role.
     */
    @Test
    public void roleShowsWhenItsLoadEndsBetweenTheSceneCheckAndItsListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As in a new process: an earlier case's load leaves ready set and its scene's listener.
        for (String name : new String[] {"ready", "loadFinishListener"}) {
            Field field = ResManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("ready") ? false : null);
        }
        ElementListener renderer = ElementListener.Companion.getInstance(context);
        for (String id : renderer.getElementIds()) {
            renderer.removeSprite(id.substring(id.indexOf(':') + 1));
        }
        assertTrue(renderer.getElementIds().isEmpty());
        // Holds the load on IO at its start until the main thread has read ready, then holds the
        // main thread in its log call between that read and the registration until the load ends.
        CountDownLatch checked = new CountDownLatch(1);
        LogUtils.setLogger(new Logger2() {
            @Override public void info(String tag, String msg) { }
            @Override public void error(String tag, String msg) { }
            @Override public void debug(String tag, String msg) {
                try {
                    if (msg.contains("roleID = 7")) {
                        checked.await(10, TimeUnit.SECONDS);
                    } else if (msg.contains("isLoadFinish : false")) {
                        checked.countDown();
                        for (int i = 0; i < 200 && !ResManager.INSTANCE.getReady(); i++) {
                            Thread.sleep(50);
                        }
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        WallpaperService.Engine engine;
        try {
            engine = startAppliedRole(context);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            LogUtils.setLogger(new AndroidLogger());
        }
        assertBaseSceneShows(renderer);
        engine.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Applies role 7 with the render-design command and starts its wallpaper engine. */
    private static WallpaperService.Engine startAppliedRole(Context context) throws Exception {
        HostProvider.running.clear();
        Robolectric.setupContentProvider(HostProvider.class, "com.wx.ipspace.theme.provider");
        File zip = new File(context.getCacheDir(), "role.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("wallpaper/wallpaper.json"));
            out.write(("{\"IniScene\":{\"key\":[\"1\"],\"data\":[{\"sceneID\":1,\"roleID\":7,"
                    + "\"sceneType\":1,\"weight\":1,\"isDefault\":1}]}}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Bundle command = new Bundle();
        command.putInt("role_id", 7);
        command.putInt("res1", 1);
        command.putString("resK", "k");
        command.putString("resV", "v");
        command.putString("zip_uri", Uri.fromFile(zip).toString());
        RenderDesignManager.INSTANCE.setCachedBundle(command);
        assertTrue(RenderDesignManager.INSTANCE.handleCommand("set_wallpaper", context));
        assertTrue(new File(context.getCacheDir(), "7/wallpaper/wallpaper.json").isFile());

        // The device's battery state, which the scene reads to choose between base, charge and
        // low-power scenes.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        RenderDesignWallpaperService service =
                Robolectric.buildService(RenderDesignWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Waits up to 30 s for the scene's element renderer to show the base scene's overlay. */
    private static void assertBaseSceneShows(ElementListener renderer) throws Exception {
        for (int i = 0; i < 600 && renderer.getElementIds().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(renderer.getElementIds().isEmpty());
    }
}
